/*
 * Lists device audio tracks for one artist or one album, or all music, lets the user preview a
 * track by tapping it, and returns the chosen track to the calling activity. Arguments read in
 * onCreateView decide the query, and onResume starts the async load when no scroll position has
 * been saved. onTrackListLoaded then fills allTracks and visibleTracks and builds the adapter.
 * Search events from EventBus rebuild visibleTracks from allTracks, and taps select and play
 * entries through one MediaPlayer that onPause pauses and onResume restarts.
 */
package tv.soldevik.solo.fragments.audio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.adapters.TrackAdapter;
import tv.soldevik.solo.events.SearchAudioEvent;
import tv.soldevik.solo.listeners.AudioListListener;
import tv.soldevik.solo.listeners.OnTrackChosenListener;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.tasks.GetAudioListAsyncTask;

public class AudioTrackFragment extends Fragment implements SelectableAdapter.OnItemClickListener, AudioListListener, OnTrackChosenListener {

    @Bind(R.id.rvAudioList)
    RecyclerView mTrackRecyclerView;

    @Bind(R.id.tvEmptyMessage)
    TextView mMessageTextView;

    @Bind(R.id.rlOverToolbar)
    RelativeLayout mToolbar;

    @Bind(R.id.tvTittleToolbar)
    TextView mTitle;

    /**
     * allTracks holds the last loaded result, and visibleTracks is the filtered subset the adapter
     * shows. Adapter positions index into visibleTracks.
     */
    private List<TrackItem> allTracks = new ArrayList<>();
    private List<TrackItem> visibleTracks = new ArrayList<>();
    private TrackAdapter trackAdapter;
    private String parentType;
    private String title;
    private MediaPlayer mediaPlayer;
    /**
     * Set only when onPause actually paused playback, so onResume restarts only a player that was
     * running.
     */
    private boolean wasPlaying = false;

    /**
     * Layout manager state saved in onPause. When it is present, onResume restores the scroll
     * position instead of running the query again.
     */
    private Parcelable scrollState;

    /**
     * Stores the parent type ("artist", "album", "tracks" or any other value) and the artist or
     * album name under the keys that applyArguments reads.
     */
    public static AudioTrackFragment newInstance(String parentType, String title) {
        AudioTrackFragment atf = new AudioTrackFragment();
        Bundle args = new Bundle();
        args.putString("ARTIST_OR_ALBUM_ARG", parentType);
        args.putString("TITLE_ARG", title);
        atf.setArguments(args);
        return atf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio_content, container, false);
        ButterKnife.bind(this, rootView);
        // Paired with the unregister in onDestroyView, so search events arrive only while this
        // fragment's views exist.
        EventBus.getDefault().register(this);

        applyArguments();
        return rootView;
    }

    /**
     * Passes this fragment as the AudioListListener, whose callbacks are onTrackListLoaded and
     * onError. "artist" and "album" filter on title as the only argument. Any other parentType,
     * "tracks" included, takes every row with IS_MUSIC equal to 1. All results are sorted by
     * title.
     */
    private void loadTracks() {
        switch (parentType) {
            case "artist":
                new GetAudioListAsyncTask(getActivity(), this, MediaStore.Audio.AudioColumns.ARTIST + "=?", new String[]{title}, MediaStore.Audio.AudioColumns.TITLE).execute();
                break;

            case "album":
                new GetAudioListAsyncTask(getActivity(), this, MediaStore.Audio.AudioColumns.ALBUM + "=?", new String[]{title}, MediaStore.Audio.AudioColumns.TITLE).execute();
                break;

            default:
                new GetAudioListAsyncTask(getActivity(), this, MediaStore.Audio.AudioColumns.IS_MUSIC + "=1", null, MediaStore.Audio.AudioColumns.TITLE).execute();
        }
    }

    /**
     * Must run after ButterKnife.bind because it touches mToolbar and mTitle. It also sets
     * parentType, which loadTracks switches on.
     */
    private void applyArguments() {
        if (getArguments() != null && getArguments().containsKey("ARTIST_OR_ALBUM_ARG")) {
            parentType = getArguments().getString("ARTIST_OR_ALBUM_ARG");
            title = getArguments().getString("TITLE_ARG");
            // For "tracks" the overlay toolbar keeps the visibility set by the layout. For an
            // artist or album it is shown with that name as its title.
            if (!parentType.equals("tracks")) {
                mToolbar.setVisibility(View.VISIBLE);
                mTitle.setText(title);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setToolbarElevation();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setToolbarElevation() {
        // Converts 4dp to pixels for the current screen, for example 8px at density 2.0.
        mToolbar.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics()));
    }

    /**
     * Shows either the list or the empty message, then builds a fresh adapter over the given list
     * on every call. The fragment acts as both the click listener and the chosen listener.
     */
    private void showTracks(List<TrackItem> tracks) {
        if (!tracks.isEmpty()) {
            mTrackRecyclerView.setVisibility(View.VISIBLE);
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mTrackRecyclerView.setVisibility(View.GONE);
            mMessageTextView.setVisibility(View.VISIBLE);
        }

        trackAdapter = new TrackAdapter(tracks, this, this);

        mTrackRecyclerView.setHasFixedSize(true);
        // A span count of 1 turns the grid into a single-column list.
        mTrackRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mTrackRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mTrackRecyclerView.setAdapter(trackAdapter);
    }

    @Override
    public void onTrackListLoaded(List<TrackItem> tracks) {
        // allTracks keeps the loaded list itself, while visibleTracks receives a copy of its
        // entries. Later filtering can therefore clear visibleTracks without emptying allTracks.
        allTracks = tracks;
        visibleTracks.clear();
        visibleTracks.addAll(allTracks);

        showTracks(visibleTracks);
    }

    @Override
    public void onError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands the file path and a two-line "name\nartist" label back to the starting activity with
     * RESULT_OK, then closes that activity.
     */
    @Override
    public void onTrackChosen(TrackItem track) {
        Intent intent = new Intent();
        intent.putExtra("PARAM_TRACK", track.getData());
        intent.putExtra("PARAM_TRACK_TEXT", track.getTrackName() + "\n" + track.getArtistName());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @OnClick(R.id.ivBack)
    public void goBack() {
        getActivity().onBackPressed();
    }

    @Override
    public void onItemClick(SelectableItem item, int position) {
        selectTrack(position);
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping an unselected row selects and plays it. Tapping the selected row stops it if it is
     * playing, or starts it again from the beginning if it is stopped. For example, tapping row 2
     * three times plays, stops, then replays.
     */
    private void selectTrack(int position) {
        if (!visibleTracks.get(position).isSelected()) {
            markSelected(position);
            playTrack(position);
        } else {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    stopPlayback();
                } else {
                    markSelected(position);
                    playTrack(position);
                }
            }
        }
    }

    /**
     * Releases any previous player and prepares a new one synchronously from the track path.
     * Playing flags are reset and set on this row only after start succeeds, so a read error
     * leaves no row marked as playing.
     */
    private void playTrack(int position) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(visibleTracks.get(position).getData());
            // When a track ends, the playing flags are cleared and the list redrawn. The row stays
            // selected.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlayback();
                    trackAdapter.notifyDataSetChanged();
                }
            });
            mediaPlayer.prepare();
            mediaPlayer.start();

            clearPlayingState();
            visibleTracks.get(position).setPlaying(true);
        } catch (IOException e) {
            clearPlayingState();
            Toast.makeText(getActivity(), R.string.read_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a non-null mediaPlayer. Callers check this first, or reach this method from the
     * player's own completion callback.
     */
    private void stopPlayback() {
        mediaPlayer.stop();
        clearPlayingState();
    }

    private void clearPlayingState() {
        for (TrackItem item : visibleTracks) {
            item.setPlaying(false);
        }
    }

    /**
     * Leaves exactly one selected item in visibleTracks.
     */
    private void markSelected(int position) {
        for (TrackItem item : visibleTracks) {
            item.setSelected(false);
        }
        visibleTracks.get(position).setSelected(true);
    }

    @Subscribe
    public void onEvent(SearchAudioEvent event) {
        visibleTracks.clear();

        if (event.getSearchText().equals("")) {
            for (TrackItem track : allTracks) {
                visibleTracks.add(track);
            }
        } else {
            for (TrackItem track : allTracks) {
                if (track.getTrackName().toLowerCase().contains(event.getSearchText().toLowerCase())) {
                    visibleTracks.add(track);
                }
            }
        }
        showTracks(visibleTracks);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);

        // Releasing here stops audio once the view is gone. Clearing the flags means a recreated
        // view shows no row as playing.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        clearPlayingState();
    }

    /**
     * Pauses only a running player and remembers that it did. The scroll state is saved even when
     * nothing is playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    wasPlaying = true;
                    mediaPlayer.pause();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (mTrackRecyclerView != null && mTrackRecyclerView.getLayoutManager() != null) {
            scrollState = mTrackRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mediaPlayer != null) {
                if (wasPlaying) {
                    wasPlaying = false;
                    mediaPlayer.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The first resume has no saved state and so runs the track query. Later resumes only
        // restore the scroll position and keep the loaded lists.
        if (scrollState != null && mTrackRecyclerView.getLayoutManager() != null) {
            mTrackRecyclerView.getLayoutManager().onRestoreInstanceState(scrollState);
        } else {
            loadTracks();
        }
    }
}
