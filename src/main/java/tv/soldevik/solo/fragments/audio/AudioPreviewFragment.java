/*
 * Plays one track passed as the "TRACK_ARG" parcelable and shows its cover, track name and artist
 * name above a seek bar. Once the views are bound, the track is read from the arguments. If it is
 * present, a MediaPlayer is prepared and started, and a Handler runnable moves the seek bar once a
 * second. Dragging the bar pauses those updates, seeks the player on release and restarts them.
 * Destroying the view stops the updates and releases the player.
 */
package tv.soldevik.solo.fragments.audio;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.view.SquareRoundedImageView;

public class AudioPreviewFragment extends Fragment {

    /**
     * Shows the same placeholder while loading, for an empty cover uri and on failure. Covers are
     * cached in memory and on disk and decoded as RGB_565.
     */
    private static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageForEmptyUri(R.drawable.ic_audio_placeholder)
            .showImageOnFail(R.drawable.ic_audio_placeholder)
            .showImageOnLoading(R.drawable.ic_audio_placeholder)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .build();

    @Bind(R.id.ivCover)
    SquareRoundedImageView mCoverImageView;

    @Bind(R.id.seekBar)
    SeekBar mSeekBar;

    @Bind(R.id.tvTrackName)
    TextView mTrackNameTextView;

    @Bind(R.id.tvArtAlbName)
    TextView mArtAlbNameTextView;

    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private TrackItem track;

    // The seek bar works on a 0..1000 scale of the track duration.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Both values are floats so the division is not truncated; 50000 ms into a 200000 ms
            // track gives 0.25 * 1000 = 250.
            float duration = mediaPlayer.getDuration();
            float position = mediaPlayer.getCurrentPosition();
            int progress = (int)(position / duration * 1000F);
            mSeekBar.setProgress(progress);
            // Reposts itself, so updates continue every second until removeCallbacks runs.
            handler.postDelayed(this, 1000L);
        }
    };


    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stopping the updates while the finger is down keeps them from moving the thumb
            // during the drag.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(progressUpdater);
            float duration = mediaPlayer.getDuration();
            // The reverse of the updater's mapping: progress 250 on a 200000 ms track seeks to
            // 200000 * 250 / 1000 = 50000 ms.
            float position = duration * seekBar.getProgress() / 1000F;
            mediaPlayer.seekTo((int) position);
            scheduleProgressUpdate();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_preview, container, false);
        ButterKnife.bind(this, view);
        loadTrack();
        // Without the argument nothing is shown and no player is created, so onDestroyView finds
        // mediaPlayer null and skips release.
        if (track != null) {
            showTrack();
        }
        return view;
    }

    private void loadTrack() {
        if (getArguments() != null && getArguments().containsKey("TRACK_ARG")) {
            track = getArguments().getParcelable("TRACK_ARG");
        }
    }

    private void showTrack() {

        ImageLoader.getInstance().displayImage(track.getCover(), mCoverImageView, displayOptions);
        mTrackNameTextView.setText(track.getTrackName());
        // The second line shows the artist name, whichever list the track came from.
        mArtAlbNameTextView.setText(track.getArtistName());

        mSeekBar.setMax(1000);

        // The first update is delayed by one second; if playback fails, the catch below removes it
        // again.
        scheduleProgressUpdate();

        mSeekBar.setOnSeekBarChangeListener(seekListener);

        // On an IOException the updater stops and the error is shown. mediaPlayer is already
        // assigned by then, so onDestroyView() still releases it.
        try {
            startPlayback();
        } catch (IOException e) {
            e.printStackTrace();
            handler.removeCallbacks(progressUpdater);
            Toast.makeText(getActivity(), R.string.play_error, Toast.LENGTH_SHORT).show();
        }
    }

    public void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 1000L);
    }

    private void startPlayback() throws IOException {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(track.getData());
        // prepare() loads the source synchronously before start(). Failures from setDataSource or
        // prepare arrive as the IOException that showTrack catches.
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    @OnClick({R.id.ivBack, R.id.cancelButton})
    public void goBack() {
        getActivity().onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

}
