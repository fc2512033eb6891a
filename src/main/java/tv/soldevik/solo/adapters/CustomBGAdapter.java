/*
 * Shows background choices as preview tiles, each with a title, an icon, a download arrow and a
 * spinner, and uses SelectableAdapter for selection. Rows are created through newViewHolder, which
 * registers them with the base class, and are bound from the item at their position. Binding uses
 * the stored Context to ask the item whether it still needs downloading and where its icon is. A
 * tap on an item that needs downloading starts the spinner at once, then hands the item to the
 * listener. replaceItem later swaps in the updated item and redraws the row.
 */
package tv.soldevik.solo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.view.CycleProgressBar;

public class CustomBGAdapter extends SelectableAdapter
{

    private List<CustomBGItem> items;

    /**
     * Preview icons are cached in memory only, not on disk. A color placeholder fills the tile
     * while loading, for an empty URI and on failure.
     */
    private static final DisplayImageOptions previewOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .showImageForEmptyUri(R.color.switch_bg_unchecked_color)
        .showImageOnFail(R.color.switch_bg_unchecked_color)
        .showImageOnLoading(R.color.switch_bg_unchecked_color)
        .bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(false).considerExifParams(true).resetViewBeforeLoading(true).build();
    private Context context;


    public CustomBGAdapter(Context context, List<CustomBGItem> items,
        SelectableAdapter.OnItemClickListener listener) {

        super(listener);
        this.context = context;
        this.items = items;
    }

    /**
     * Replaces the entry without notifying the RecyclerView, so the row keeps its old content
     * until it is bound again. The position must be inside the list.
     */
    public void setItem(CustomBGItem customBGItem, int position) {

        items.set(position, customBGItem);
    }

    /**
     * Same as setItem, then calls notifyItemChanged with the same position.
     */
    public void replaceItem(CustomBGItem customBGItem, int position) {

        items.set(position, customBGItem);
        notifyItemChanged(position);
    }

    public CustomBGAdapter.ViewHolder newViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.preview_item_layout, parent, false);
        CustomBGAdapter.ViewHolder viewHolder = new CustomBGAdapter.ViewHolder(v);
        addHolder(viewHolder);
        return viewHolder;
    }

    @Override public CustomBGAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return newViewHolder(parent, viewType);
    }

    @Override protected SelectableItem getItem(int position) {

        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    public void bindHolder(CustomBGAdapter.ViewHolder holder, int position) {

        // The position indexes items directly.
        holder.bind(items.get(position), position);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindHolder((CustomBGAdapter.ViewHolder) holder, position);
    }

    @Override public int getItemCount() {

        return items == null ? 0 : items.size();
    }

    /**
     * The spinner is started only when it is not already spinning, so a rebind does not restart a
     * running spinner. Any item that is not downloading hides and stops it.
     */
    private void updateProgress(CustomBGItem item, CycleProgressBar cycleProgressBar) {

        if (item.isDownloading()) {
            if (!cycleProgressBar.isSpinning()) {
                cycleProgressBar.setVisibility(View.VISIBLE);
                cycleProgressBar.startSpinning();
            }
        } else {
            cycleProgressBar.setVisibility(View.GONE);
            cycleProgressBar.stopSpinning();
        }
    }

    class ViewHolder extends SelectableAdapter.SelectableViewHolder
    {

        @Bind(R.id.ivPreviewImage) ImageView mIcon;
        @Bind(R.id.ivPreviewArrow) ImageView mIconArrow;
        @Bind(R.id.tvPreviewTitle) TextView mTitle;
        @Bind(R.id.cpbLoadingProgress) CycleProgressBar mLoadingProgress;
        private final View rootView;


        public ViewHolder(View view) {

            super(view);
            // Fills the @Bind fields through CustomBGAdapter$ViewHolder$$ViewBinder. This must run
            // before any of those fields is used.
            ButterKnife.bind(this, view);

            rootView = view;
        }


        public void bind(final CustomBGItem item, final int position) {

            super.bind(item, position);

            // Computed once per bind and captured by the click handler, so a tap acts on the state
            // seen at bind time.
            final boolean needToDownload = item.needToDownload(context);

            mTitle.setText(item.getTitle());
            // Hidden first so a holder bound again does not keep the arrow from an earlier item.
            // It is shown again below only when needed.
            mIconArrow.setVisibility(View.GONE);

            ImageLoader.getInstance()
                .displayImage(item.getIconUri(context), mIcon, previewOptions);
            updateProgress(item, mLoadingProgress);

            if (needToDownload) {
                mIconArrow.setVisibility(View.VISIBLE);
            }

            // Selection comes from the item's flag, so a rebind after selectPosition shows the
            // right state.
            rootView.setSelected(item.isSelected());

            rootView.setOnClickListener(new View.OnClickListener()
            {

                @Override public void onClick(View v) {

                    if (getOnItemClickListener() != null) {
                        if (needToDownload) {
                            // INVISIBLE, unlike GONE, keeps the arrow's space in the layout. The
                            // spinner starts before the listener runs, so the tile shows progress
                            // right away. A later bind of the updated item sets the spinner
                            // through updateProgress from isDownloading.
                            mIconArrow.setVisibility(View.INVISIBLE);
                            mLoadingProgress.setVisibility(View.VISIBLE);
                            mLoadingProgress.startSpinning();
                        }
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });
        }
    }
}
