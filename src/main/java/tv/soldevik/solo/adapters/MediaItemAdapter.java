/*
 * Shows media files as square image tiles with selection support from SelectableAdapter. Each tile
 * is created by newViewHolder, which registers it for selection updates, and is bound from the
 * item at its position. Binding sets the view's selected state from the item's flag and loads the
 * item's URI through ImageLoader. A tap passes the item and position to the listener.
 */
package tv.soldevik.solo.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.model.MediaItem;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.view.SquareRoundedImageView;

public class MediaItemAdapter extends SelectableAdapter
{

    private final List<MediaItem> items;

    /**
     * A color fills the tile while loading, and the file placeholder drawable is shown for an
     * empty URI or a failed load. Images are cached in memory and on disk and decoded as RGB_565.
     */
    private static final DisplayImageOptions previewOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.file_place_holder).showImageOnFail(R.drawable.file_place_holder)
        .showImageOnLoading(R.color.switch_bg_unchecked_color).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
        .resetViewBeforeLoading(true).build();

    public MediaItemAdapter(List<MediaItem> items, OnItemClickListener listener) {

        super(listener);
        this.items = items;
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.media_item_preview_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        addHolder(viewHolder);
        return viewHolder;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return newViewHolder(parent, viewType);
    }

    public void bindHolder(ViewHolder holder, int position) {

        holder.bind(items.get(position), position);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindHolder((ViewHolder) holder, position);
    }

    @Override public int getItemCount() {

        return items == null ? 0 : items.size();
    }

    @Override protected SelectableItem getItem(int position) {

        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    class ViewHolder extends SelectableViewHolder
    {

        SquareRoundedImageView imageView;

        public ViewHolder(View view) {

            super(view);
            // The inflated layout's root must itself be a SquareRoundedImageView, because the
            // whole row is cast to it.
            imageView = (SquareRoundedImageView) view;
        }

        public void bind(final MediaItem item, final int position) {

            super.bind(item, position);

            // Taken from the item's flag so a rebind reflects the current selection.
            imageView.setSelected(item.isSelected());

            imageView.setOnClickListener(new View.OnClickListener()
            {

                @Override public void onClick(View v) {

                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });

            // getUri() must not return null, because toString is called on it before loading.
            ImageLoader.getInstance().displayImage(item.getUri().toString(), imageView, previewOptions);
        }
    }
}
