/*
 * Shows filter previews as tiles whose images a FilterPreviewGenerator renders on demand. If an
 * item already has a filtered bitmap cached, binding shows it. Otherwise binding starts the
 * spinner and asks the generator to apply the item's filter model. The callback stores the result
 * on the item so later binds show it directly. Selection and row registration come from
 * SelectableAdapter, and a tap passes the item and position to the listener.
 */
package tv.soldevik.solo.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.helpers.FilterPreviewGenerator;
import tv.soldevik.solo.model.FilterPreviewItem;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.view.CycleProgressBar;

public class FilterPreviewAdapter extends SelectableAdapter
{

    private final List<FilterPreviewItem> items;
    private final FilterPreviewGenerator generator;

    public FilterPreviewAdapter(List<FilterPreviewItem> items,
        FilterPreviewGenerator generator, OnItemClickListener listener) {
        super(listener);
        this.items = items;
        this.generator = generator;
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.preview_item_layout, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        addHolder(viewHolder);
        return viewHolder;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return newViewHolder(parent, viewType);
    }

    @Override protected SelectableItem getItem(int position) {
        return position >= 0 && position < getItemCount() ? items.get(position) : null;
    }

    public void bindHolder(ViewHolder holder, int position) {

        // The generator is handed to each bind so the holder can request rendering when the item
        // has no bitmap yet.
        holder.bind(items.get(position), position, generator);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindHolder((ViewHolder) holder, position);
    }

    // Only visible items are counted
    @Override public int getItemCount() {

        // getItem and bindHolder index items directly by position, so rows show the first
        // getItemCount() entries whatever their own visibility. With [A visible, B hidden, C
        // visible] the count is 2 and the rows show A and B.
        int count = 0;
        if (items != null) {
            for (FilterPreviewItem item : items) {
                count += item.isVisible() ? 1 : 0;
            }
        }
        return count;
    }


    class ViewHolder extends SelectableViewHolder
    {

        @Bind(R.id.ivPreviewImage) ImageView mImagePreview;
        @Bind(R.id.tvPreviewTitle) TextView mTitleTextView;
        @Bind(R.id.cpbLoadingProgress) CycleProgressBar mLoadingProgress;

        private final View rootView;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            rootView = view;

            // setPadding takes pixels, so the inset is 16 px on each side whatever the screen
            // density.
            mLoadingProgress.setPadding(16, 16, 16, 16);
        }


        public void bind(final FilterPreviewItem item, final int position,
            FilterPreviewGenerator generator) {
            // Records the position first. The filter callback compares against it to tell whether
            // this holder still shows the item.
            super.bind(item, position);

            rootView.setSelected(item.isSelected());
            rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });

            mTitleTextView.setText(item.getTitle());
            // Once a usable bitmap is stored on the item, later binds of it show that bitmap
            // without calling the generator.
            if (item.hasFilteredBitmap()) {
                mImagePreview.setImageBitmap(item.getFilteredBitmap());
                showLoading(false);
            } else {
                showLoading(true);
                generator.applyFilter(item.getFilterModel(),
                    new FilterPreviewGenerator.OnFilterAppliedListener()
                    {
                        @Override public void onFilterApplied(Bitmap bitmap) {
                            // A null or recycled bitmap is ignored and the spinner keeps running,
                            // because a recycled bitmap cannot be drawn. Only a usable bitmap is
                            // cached on the item, and shown only if this row still shows the item.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                if (getBoundPosition() == position) {
                                    mImagePreview.setImageBitmap(bitmap);
                                    showLoading(false);
                                }
                                // Stored even when the row has moved on to another item, so the
                                // next bind of this item shows it straight away.
                                item.setFilteredBitmap(bitmap);
                            }
                        }
                    });
            }
        }

        private void showLoading(boolean show) {
            if (show) {
                mLoadingProgress.setVisibility(View.VISIBLE);
                mLoadingProgress.startSpinning();
            } else {
                // INVISIBLE hides the spinner but keeps its space in the layout.
                mLoadingProgress.setVisibility(View.INVISIBLE);
                mLoadingProgress.stopSpinning();
            }
        }
    }
}
