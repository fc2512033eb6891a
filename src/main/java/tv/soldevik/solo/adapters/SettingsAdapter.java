/*
 * Lists setting titles as text rows and reports taps to a listener. onCreateViewHolder inflates a
 * row. onBindViewHolder sets the row's title from the string at that position and attaches a click
 * handler. It extends RecyclerView.Adapter directly, so there is no selection state and no holder
 * registration.
 */
package tv.soldevik.solo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tv.soldevik.ioijie.solo.R;

public class SettingsAdapter extends RecyclerView.Adapter
{

    private List<String> items;
    private Context context;
    /**
     * Public and read only when a row is tapped, so replacing it also affects rows already bound.
     * A null value turns taps into no-ops.
     */
    public OnSettingItemClickListener listener;


    public interface OnSettingItemClickListener
    {
        void onItemClick(View view, int position);
    }

    public SettingsAdapter(Context context, List<String> items, OnSettingItemClickListener listener) {

        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.settings_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return newViewHolder(parent, viewType);
    }

    public void bindHolder(ViewHolder holder, int position) {

        // The position indexes items directly.
        holder.bind(items.get(position), position);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindHolder((ViewHolder) holder, position);
    }

    @Override public int getItemCount() {

        return items == null ? 0 : items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {

        private TextView titleView;


        private final View itemView;

        public ViewHolder(View rootView) {

            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.tvInfoTitle);
            itemView = rootView;
        }

        public void bind(final String item, final int position) {

            titleView.setText(item);

            itemView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view) {

                    if (listener != null) {
                        // Passes the tapped row's view and the position captured at bind time.
                        listener.onItemClick(view, position);
                    }
                }
            });
        }
    }
}
