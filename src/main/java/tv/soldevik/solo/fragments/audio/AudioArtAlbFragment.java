/*
 * Shows tracks reduced to one per artist or one per album, depending on the string argument
 * "artist" or "album". On resume it starts GetAudioListAsyncTask with the selection "is_music=1",
 * which calls back onTrackListLoaded or onError; loaded tracks are de-duplicated and shown through
 * ArtAlbAdapter. While its view exists, the fragment listens on the default EventBus for
 * SearchAudioEvent and filters the kept list by name. Tapping a row posts an
 * EventChangeAudioFragment carrying an AudioTrackFragment for the chosen artist or album. The
 * layout manager's state is saved on pause and, when a layout manager exists, restored on resume
 * instead of reloading.
 */
package tv.soldevik.solo.fragments.audio;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.adapters.ArtAlbAdapter;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.events.EventChangeAudioFragment;
import tv.soldevik.solo.events.SearchAudioEvent;
import tv.soldevik.solo.listeners.AudioListListener;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.TrackItem;
import tv.soldevik.solo.tasks.GetAudioListAsyncTask;

public class AudioArtAlbFragment extends Fragment implements SelectableAdapter.OnItemClickListener, AudioListListener {

    @Bind(R.id.rvAudioList)
    RecyclerView mArtAlbRecyclerView;

    @Bind(R.id.tvEmptyMessage)
    TextView mMessageTextView;

    private ArtAlbAdapter adapter;
    private String artistOrAlbum;
    /**
     * Holds only the unique tracks from the last load; search filters read from it but never
     * change it.
     */
    private List<TrackItem> tracks = new ArrayList<>();
    /**
     * Layout manager state from the last onPause. Once set it stays non-null, so later resumes
     * take the restore branch whenever the list has a layout manager.
     */
    private Parcelable layoutState;

    public static AudioArtAlbFragment newInstance(String argument) {
        AudioArtAlbFragment fragment = new AudioArtAlbFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ARTIST_OR_ALBUM_ARG", argument);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_content, container, false);
        ButterKnife.bind(this, view);
        // Paired with EventBus.getDefault().unregister(this) in onDestroyView().
        EventBus.getDefault().register(this);
        loadArgument();
        return view;
    }

    private void loadArgument() {
        if (getArguments() != null && getArguments().containsKey("ARTIST_OR_ALBUM_ARG")) {
            artistOrAlbum = getArguments().getString("ARTIST_OR_ALBUM_ARG");
        }
    }

    /**
     * Switches between the list and the empty message, then installs a fresh adapter and a
     * one-column grid on every call. A search result therefore replaces the whole list rather than
     * updating it.
     */
    private void showTracks(List<TrackItem> tracks) {
        if (!tracks.isEmpty()) {
            mArtAlbRecyclerView.setVisibility(View.VISIBLE);
            mMessageTextView.setVisibility(View.GONE);
        } else {
            mArtAlbRecyclerView.setVisibility(View.GONE);
            mMessageTextView.setVisibility(View.VISIBLE);
        }
        adapter = new ArtAlbAdapter(tracks, this, artistOrAlbum);
        mArtAlbRecyclerView.setHasFixedSize(true);
        mArtAlbRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mArtAlbRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mArtAlbRecyclerView.setAdapter(adapter);
    }

    /**
     * Keeps the first track seen for each artist or album, so tracks by A, A, B in artist mode
     * keep only the first A and B. If artistOrAlbum is neither value, no match is ever found and
     * every track is added.
     */
    private void addTrackIfUnique(TrackItem track) {
        Boolean itemDuplicates = false;
        if (tracks.size() >= 1) {
            for (TrackItem existing : tracks) {
                if (artistOrAlbum.equals("artist") && existing.equalsByArtist(track)) {
                    itemDuplicates = true;
                    break;
                } else if (artistOrAlbum.equals("album") && existing.equalsByAlbum(track)) {
                    itemDuplicates = true;
                    break;
                }
            }
            if (!itemDuplicates) {
                tracks.add(track);
            }
        } else {
            tracks.add(track);
        }
    }

    @Override
    public void onTrackListLoaded(List<TrackItem> tracks) {
        // Clearing first makes a reload replace the list rather than append to it.
        this.tracks.clear();
        for (TrackItem track : tracks) {
            addTrackIfUnique(track);
        }
        showTracks(this.tracks);
    }

    @Override
    public void onError(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(SelectableItem item, int position) {
        TrackItem track = (TrackItem) item;
        // Any mode other than "artist" passes the album name.
        String name = artistOrAlbum.equals("artist") ? track.getArtistName() : track.getAlbumName();
        EventBus.getDefault().post(new EventChangeAudioFragment(AudioTrackFragment.newInstance(artistOrAlbum, name), true));
    }

    @Subscribe
    public void onEvent(SearchAudioEvent event) {
        // An empty query, such as the one sent after the search box is cleared, shows the full
        // kept list again.
        if (event.getSearchText().equals("")) {
            showTracks(tracks);
        } else {
            List<TrackItem> searchList = new ArrayList<>();
            // Matching is a case-insensitive substring test on the artist or album name, so "ab"
            // matches "Cabin".
            if (artistOrAlbum.equals("artist")) {
                for (TrackItem track : tracks) {
                    if (track.getArtistName().toLowerCase().contains(event.getSearchText().toLowerCase())) {
                        searchList.add(track);
                    }
                }
            }
            if (artistOrAlbum.equals("album")) {
                for (TrackItem track : tracks) {
                    if (track.getAlbumName().toLowerCase().contains(event.getSearchText().toLowerCase())) {
                        searchList.add(track);
                    }
                }
            }
            showTracks(searchList);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mArtAlbRecyclerView != null && mArtAlbRecyclerView.getLayoutManager() != null) {
            // The value is kept so that onResume() can restore it instead of reloading. The null
            // checks matter because unbind clears mArtAlbRecyclerView.
            layoutState = mArtAlbRecyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (layoutState != null && mArtAlbRecyclerView.getLayoutManager() != null) {
            mArtAlbRecyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        } else {
            new GetAudioListAsyncTask(getActivity(), this, "is_music=1", null, artistOrAlbum).execute();
        }
    }
}
