/*
 * Lists tracks in a RecyclerView with a cover image, track and album names and a Play/Stop preview
 * button. Rows are created by createTrackViewHolder, which also hands each holder to
 * SelectableAdapter through addHolder, and bindHolder fills them from the tracks list. The
 * button's text is read back from the track's isPlaying flag. Tapping the preview button calls the
 * item click listener, then refreshes that button. Tapping anywhere else on the row reports the
 * track to the OnTrackChosenListener.
 */
package tv.soldevik.solo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.listeners.OnTrackChosenListener;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.view.SquareRoundedImageView;

@SuppressWarnings("ConstantConditions")
public class TrackAdapter extends SelectableAdapter {

    /**
     * One shared options object for all covers: the placeholder shows while loading, for an empty
     * URI and on failure. Bitmaps are cached in memory and on disk as RGB_565, which uses two
     * bytes per pixel. The view is reset before each load so a recycled row never shows the
     * previous track's cover.
     */
    private static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .showImageForEmptyUri(R.drawable.ic_audio_placeholder)
        .showImageOnFail(R.drawable.ic_audio_placeholder)
        .showImageOnLoading(R.drawable.ic_audio_placeholder)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheOnDisk(true).considerExifParams(true).resetViewBeforeLoading(true)
        .build();

    private final List<TrackItem> tracks;
    private OnTrackChosenListener trackListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTrackViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ViewHolder) holder, position);
    }

    public TrackAdapter(List<TrackItem> tracks, SelectableAdapter.OnItemClickListener onItemClickListener, OnTrackChosenListener trackChosenListener) {
        super(onItemClickListener);
        this.tracks = tracks;
        this.trackListener = trackChosenListener;
    }


    public ViewHolder createTrackViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        // Holders are passed to the base adapter as they are created, before any data is bound to
        // them.
        addHolder(viewHolder);

        return viewHolder;
    }

    public void bindHolder(ViewHolder viewHolder, int position) {
        viewHolder.bind(tracks.get(position), position);
    }

    @Override public int getItemCount() {
        // A null track list counts as empty, so the RecyclerView shows no rows instead of failing.
        return tracks == null ? 0 : tracks.size();
    }

    @Override protected SelectableItem getItem(int position) {
        // Positions outside the list give null rather than an exception; for example, with 3
        // tracks, positions 3 and -1 both return null.
        return position >= 0 && position < getItemCount()
            ? tracks.get(position)
            : null;
    }

    @SuppressWarnings("WeakerAccess")
    public class ViewHolder extends SelectableViewHolder {

        private SquareRoundedImageView cover;
        private TextView trackName;
        private TextView albumName;
        private Button previewButton;
        private View rootView;
        private Context context;

        public ViewHolder(View rootView) {
            super(rootView);
            // A new holder starts unselected, and bind then applies the item's own selected state.
            setSelectedState(false);
            this.rootView = rootView;
            this.context = rootView.getContext();
            this.cover = (SquareRoundedImageView) rootView.findViewById(R.id.ivCover);
            this.trackName = (TextView) rootView.findViewById(R.id.tvTrackName);
            this.albumName = (TextView) rootView.findViewById(R.id.tvArtAlbName);
            this.previewButton = (Button) rootView.findViewById(R.id.previewButton);
        }


        public void bind(final TrackItem item, final int position) {
            // The base holder records the item and position before this class changes the row's
            // views.
            super.bind(item, position);
            setSelectedState(item.isSelected());
            ImageLoader.getInstance().displayImage(item.getCover(), cover, displayOptions);
            updatePreviewButton(position);

            trackName.setText(item.getTrackName());
            albumName.setText(item.getAlbumName());
            // The listener is created again on each bind so that it captures this row's item and
            // position. After the item listener runs, the button is refreshed so that its label
            // shows any change to the track's playing flag.
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(item, position);
                        updatePreviewButton(position);
                    }
                }
            });
            // A tap on the row itself chooses the track, which is separate from the preview
            // action.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackListener.onTrackChosen(item);
                }
            });
        }

        private void updatePreviewButton(int position) {
            // The flag is read from the tracks list at the bound position, not from the item, so
            // the position must still be a valid index. For example, a playing track shows "Stop"
            // in main_color, and any other track shows "Play" in black_color.
            if (tracks.get(position).isPlaying()) {
                previewButton.setText("Stop");
                previewButton.setTextColor(context.getResources().getColor(R.color.main_color));
            } else {
                previewButton.setText("Play");
                previewButton.setTextColor(context.getResources().getColor(R.color.black_color));
            }
        }

    }


}
