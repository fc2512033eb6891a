/*
 * Shows a list of tracks as artist or album rows, each with a cover image and name text, and
 * builds on SelectableAdapter for selection. onCreateViewHolder inflates a row and registers the
 * holder with the base class, so later selection changes can reach it. onBindViewHolder then fills
 * that holder from the track at its position. The mode string, fixed at construction, decides
 * which names a row shows. A tap on a row passes the bound track and position to the listener
 * given to the constructor.
 */
package tv.soldevik.solo.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.view.SquareRoundedImageView;

public class ArtAlbAdapter extends SelectableAdapter
{

    private List<TrackItem> tracks;
    private String mode;


    /**
     * Shared by every row. The placeholder drawable stands in while a cover loads, for an empty
     * cover URI, and when loading fails. Covers are cached in memory and on disk and decoded as
     * RGB_565, two bytes per pixel with no alpha.
     */
    private static final DisplayImageOptions albumArtOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .showImageForEmptyUri(R.drawable.ic_audio_placeholder)
        .showImageOnFail(R.drawable.ic_audio_placeholder)
        .showImageOnLoading(R.drawable.ic_audio_placeholder)
        .bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).considerExifParams(true).resetViewBeforeLoading(true).build();

    /**
     * tracks may be null, which shows an empty list. mode must be non-null, because bind calls
     * equals on it.
     */
    public ArtAlbAdapter(List<TrackItem> tracks, SelectableAdapter.OnItemClickListener listener, String mode)
    {

        super(listener);
        this.tracks = tracks;
        this.mode = mode;
    }

    /**
     * addHolder is what lets selectPosition and clearSelection restyle this row later.
     */
    public ArtAlbAdapter.ViewHolder newViewHolder(ViewGroup parent, int viewType)
    {

        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.art_alb_list_item, parent, false);
        ArtAlbAdapter.ViewHolder viewHolder = new ArtAlbAdapter.ViewHolder(v);
        addHolder(viewHolder);
        return viewHolder;
    }

    @Override public ArtAlbAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        return newViewHolder(parent, viewType);
    }

    public void bindHolder(ArtAlbAdapter.ViewHolder holder, int position)
    {

        // The position indexes tracks directly, so it must lie in 0..getItemCount()-1.
        holder.bind(tracks.get(position), position);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        bindHolder((ArtAlbAdapter.ViewHolder) holder, position);
    }

    @Override public int getItemCount()
    {

        return tracks == null ? 0 : tracks.size();
    }

    @Override protected SelectableItem getItem(int position)
    {

        // Out-of-range positions, including NO_POSITION, give null instead of throwing.
        return position >= 0 && position < getItemCount() ? tracks.get(position) : null;
    }

    public class ViewHolder extends SelectableAdapter.SelectableViewHolder
    {

        private TextView mainNameView;
        private TextView secondNameView;

        private SquareRoundedImageView coverImage;

        private View rootView;

        public ViewHolder(View rootView)
        {

            super(rootView);
            // Opting out of recycling means a row that scrolls away is not reused for another
            // position. New rows get new holders through newViewHolder, and each of them is also
            // added to the base class list.
            setIsRecyclable(false);

            this.rootView = rootView;
            coverImage = (SquareRoundedImageView) rootView.findViewById(R.id.ivCover);
            mainNameView = (TextView) rootView.findViewById(R.id.tvMainName);
            secondNameView = (TextView) rootView.findViewById(R.id.tvSecondName);
        }

        public void bind(final TrackItem item, final int position)
        {
            super.bind(item, position);

            // A mode other than "artist" or "album" leaves the main name untouched. "artist" also
            // leaves the second line's visibility as it already was.
            if (mode.equals("artist")) {
                mainNameView.setText(item.getArtistName());
            }

            if (mode.equals("album")) {
                mainNameView.setText(item.getAlbumName());
                secondNameView.setVisibility(View.VISIBLE);
                secondNameView.setText(item.getArtistName());

            }

            // resetViewBeforeLoading clears the previous cover before the new one loads, which
            // matters because this runs on every bind.
            ImageLoader.getInstance().displayImage(item.getCover(), coverImage, albumArtOptions);

            // The handler captures this bind's item and position. It looks the listener up at
            // click time, so a null listener makes taps do nothing.
            rootView.setOnClickListener(new View.OnClickListener()
            {

                @Override public void onClick(View v)
                {

                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(item, position);
                    }
                }
            });
        }
    }
}
