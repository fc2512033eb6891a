/*
 * Shows a list of share targets as clickable icons in a RecyclerView, one icon per ShareItem. Each
 * row inflates share_item_layout and ButterKnife binds its icon view. On bind, the holder records
 * the item and its position and sets the item's drawable. A tap on the icon hands both to the
 * click listener that the constructor passes to SelectableAdapter.
 */
package tv.soldevik.solo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.ShareItem;

public class ShareAdapter extends SelectableAdapter {

    private ArrayList<ShareItem> items = new ArrayList<>();

    public ShareAdapter(OnItemClickListener onItemClickListener, ArrayList<ShareItem> shareItems) {
        super(onItemClickListener);
        // The caller's list is used directly, replacing the empty default, so later changes to it
        // show up after the adapter is notified.
        items = shareItems;
    }


    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.share_item_layout, parent, false);
        return new ShareAdapter.ShareViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ShareViewHolder viewHolder = (ShareViewHolder) holder;
        // The cast holds because onCreateViewHolder only creates ShareViewHolder instances.
        viewHolder.bind(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected SelectableItem getItem(int position) {
        // Unlike getItemCount, there is no range check here, so an out-of-range position makes
        // ArrayList throw IndexOutOfBoundsException.
        return items.get(position);
    }

    class ShareViewHolder extends SelectableViewHolder {

        @Bind(R.id.ivShareIcon)
        ImageView mIcon;

        private ShareItem item;
        /**
         * Holds the position given at bind time, not the live adapter position, and it is what
         * gets reported on click.
         */
        private int itemPosition;

        @SuppressWarnings("WeakerAccess")
        ShareViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(final ShareItem shareItem, int position) {
            item = shareItem;
            itemPosition = position;
            updateIcon();
        }

        private void updateIcon() {
            mIcon.setImageResource(item.getDrawableResId());
        }


        @OnClick(R.id.ivShareIcon)
        public void onClickShareIcon() {
            // With no listener set, taps on the icon are ignored.
            if (getOnItemClickListener() != null) {
                getOnItemClickListener().onItemClick(item, itemPosition);
            }
        }
    }
}
