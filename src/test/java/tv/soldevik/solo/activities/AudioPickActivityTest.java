/*
 * Exercises the music picker over a Robolectric content provider that serves MediaStore audio
 * rows, each pointing at an mp3 made on disk for the test. setUp fills three rows and starts the
 * activity before each test, and tearDown takes it down. The helpers page, rows, row and opened
 * locate the main screen's pager pages and the detail screen. They also wait until the lists are
 * fully laid out, so the tests can click rows and read their text. The tests cover browsing,
 * searching, opening an artist or album, previewing, choosing a song, and row highlighting.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.adapters.TrackAdapter;
import tv.soldevik.solo.fragments.audio.AudioMainFragment;

/**
 * The music picker as the camera and the editor start it, over MediaStore audio rows that point
 * at mp3 tones made here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPickActivityTest {
    /**
     * Each row is title, artist, album. Two songs share the artist "Moonlight" and two share the
     * album "Sun Tales", so the artist and album pages must merge them into two rows each.
     */
    private static final String[][] SONGS = {{"Moon Song", "Moonlight", "Moon Tales"},
            {"Rain", "Moonlight", "Sun Tales"}, {"Sun Song", "Sunny", "Sun Tales"}};
    /**
     * Paths of the mp3 files in SONGS order, so index 1 is the file behind "Rain".
     */
    private final List<String> paths = new ArrayList<>();
    private ActivityController<AudioPickActivity> controller;
    private AudioPickActivity activity;

    @Before
    public void setUp() throws Exception {
        // Registers the test provider under the "media" authority, so the picker's MediaStore
        // queries and the inserts below reach the same rows.
        Robolectric.setupContentProvider(TestMedia.MediaStoreProvider.class, "media");
        for (int i = 0; i < SONGS.length; i++) {
            String path = TestMedia.mp3("song" + i + ".mp3", 3);
            paths.add(path);
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Media.TITLE, SONGS[i][0]);
            row.put(MediaStore.Audio.Media.ARTIST, SONGS[i][1]);
            row.put(MediaStore.Audio.Media.ALBUM, SONGS[i][2]);
            // The album id is the album name's length: "Moon Tales" gives 10 and "Sun Tales" gives
            // 9, so the two "Sun Tales" songs share an id and the albums stay distinct.
            row.put(MediaStore.Audio.Media.ALBUM_ID, SONGS[i][2].length());
            row.put(MediaStore.Audio.Media.DATA, path);
            row.put(MediaStore.Audio.Media.DURATION, new TestMedia.Probe(path).durationMs);
            row.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
            // ShadowMediaPlayer needs media info registered for a data source before a player can
            // use it; here each file reports 3000 ms so preview playback can start.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        // setup() drives the activity through create, start and resume, so the picker's fragments
        // exist before any test runs.
        controller = Robolectric.buildActivity(AudioPickActivity.class, new Intent()).setup();
        activity = controller.get();
    }

    /** Stops the screen so that it leaves the EventBus, as it does when it closes. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * The fragment in the container is the main tabbed screen until a detail screen replaces it.
     */
    private AudioMainFragment main() {
        return (AudioMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flAudioContainer);
    }

    /** The view of the main screen's page for "artist", "album" or "tracks". */
    private View page(String type) {
        // The child list can hold null entries, and pager pages that are not attached have no
        // parent. Both are skipped so only live pages match the argument.
        for (Fragment fragment : main().getChildFragmentManager().getFragments()) {
            if (fragment != null && fragment.getView() != null && fragment.getView().getParent() != null
                    && type.equals(fragment.getArguments().getString("ARTIST_OR_ALBUM_ARG"))) {
                return fragment.getView();
            }
        }
        // Failing here as an assertion makes a missing page show up as a test failure.
        throw new AssertionError("no page " + type);
    }

    /** Lets the lists load and lay out, then reads the shown rows' main texts. */
    private static List<String> rows(View page, int textId) throws InterruptedException {
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.rvAudioList);
        // The rows must all be laid out, with the child count equal to the item count, before
        // reading. This holds only while every item fits on screen, as the three songs do.
        TestMedia.idleUntil(20, new TestMedia.Condition() {
            public boolean holds() {
                return list.getAdapter() != null && !list.isLayoutRequested()
                        && list.getChildCount() == list.getAdapter().getItemCount();
            }
        });
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static View row(View page, int index) {
        return ((RecyclerView) page.findViewById(R.id.rvAudioList)).getChildAt(index);
    }

    /**
     * Idling the main looper lets the pending fragment transaction from a click commit, so the
     * container then holds the detail screen.
     */
    private View opened() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.flAudioContainer).getView();
    }

    @Test
    public void browsesSongsArtistsAndAlbums() throws Exception {
        // The picker opens on the third page.
        assertEquals(2, main().mPager.getCurrentItem());
        assertEquals(Arrays.asList("Moon Song", "Rain", "Sun Song"), rows(page("tracks"), R.id.tvTrackName));
        // Three songs by two artists give two rows, with "Moonlight" shown once.
        assertEquals(Arrays.asList("Moonlight", "Sunny"), rows(page("artist"), R.id.tvMainName));
        assertEquals(Arrays.asList("Moon Tales", "Sun Tales"), rows(page("album"), R.id.tvMainName));
        // Selecting a tab moves the pager, so tab 0 brings it to page 0.
        main().mTabs.getTabAt(0).select();
        assertEquals(0, main().mPager.getCurrentItem());
    }

    @Test
    public void searchNarrowsEachList() throws Exception {
        // Waits for the first load so the search below filters loaded lists rather than racing the
        // initial query.
        rows(page("tracks"), R.id.tvTrackName);
        ((EditText) activity.findViewById(R.id.etFindAudio)).setText("MOON");
        // Matching ignores case, and tracks match on their own title only: "Rain" is by
        // "Moonlight" yet drops out.
        assertEquals(Arrays.asList("Moon Song"), rows(page("tracks"), R.id.tvTrackName));
        assertEquals(Arrays.asList("Moonlight"), rows(page("artist"), R.id.tvMainName));
        assertEquals(Arrays.asList("Moon Tales"), rows(page("album"), R.id.tvMainName));
    }

    @Test
    public void opensAnArtistAndAnAlbumAndGoesBack() throws Exception {
        rows(page("artist"), R.id.tvMainName);
        // Row 0 is "Moonlight", so its detail lists that artist's two songs.
        row(page("artist"), 0).performClick();
        assertEquals("Moonlight", ((TextView) opened().findViewById(R.id.tvTittleToolbar)).getText().toString());
        assertEquals(Arrays.asList("Moon Song", "Rain"), rows(opened(), R.id.tvTrackName));
        // The first back leaves the detail screen for the main screen. The later double back
        // leaves the album detail and then closes the picker without a choice.
        activity.onBackPressed();
        rows(page("album"), R.id.tvMainName);
        // Row 1 is "Sun Tales", holding "Rain" and "Sun Song".
        row(page("album"), 1).performClick();
        assertEquals(Arrays.asList("Rain", "Sun Song"), rows(opened(), R.id.tvTrackName));
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void previewPlaysAndStops() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every player created from here on, so players.get(0) is the one
        // the preview button makes.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        rows(page("tracks"), R.id.tvTrackName);
        // Row 1 is "Rain", whose file is paths.get(1).
        TextView button = (TextView) row(page("tracks"), 1).findViewById(R.id.previewButton);
        button.performClick();
        assertEquals("Stop", button.getText().toString());
        assertEquals(DataSource.toDataSource(paths.get(1)), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // A second tap on the same row stops the player it started instead of making a new one.
        button.performClick();
        assertEquals("Play", button.getText().toString());
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(0).getState());
    }

    @Test
    public void choosingASongReturnsItsPathAndTitle() throws Exception {
        rows(page("tracks"), R.id.tvTrackName);
        // Tapping a row, not its preview button, picks that song and finishes the picker with it.
        row(page("tracks"), 1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(paths.get(1), result.getStringExtra("PARAM_TRACK"));
        // The track text is the title and the artist joined by a newline.
        assertEquals("Rain\nMoonlight", result.getStringExtra("PARAM_TRACK_TEXT"));
    }

    /** The highlight follows the selected song through rebinds, and selectPosition on each list. */
    @Test
    public void theSelectedSongsRowIsTheHighlightedOne() throws Exception {
        rows(page("tracks"), R.id.tvTrackName);
        // Previewing selects the row. The second rows call lets the list rebind before reading the
        // highlight.
        row(page("tracks"), 1).findViewById(R.id.previewButton).performClick();
        rows(page("tracks"), R.id.tvTrackName);
        assertTrue(row(page("tracks"), 1).isSelected());
        assertFalse(row(page("tracks"), 0).isSelected());
        RecyclerView list = (RecyclerView) page("tracks").findViewById(R.id.rvAudioList);
        ((TrackAdapter) list.getAdapter()).selectPosition(2, false);
        assertTrue(row(page("tracks"), 2).isSelected());
        assertFalse(row(page("tracks"), 0).isSelected());
        rows(page("artist"), R.id.tvMainName);
        list = (RecyclerView) page("artist").findViewById(R.id.rvAudioList);
        ((SelectableAdapter) list.getAdapter()).selectPosition(1, false);
        assertTrue(row(page("artist"), 1).isSelected());
        assertFalse(row(page("artist"), 0).isSelected());
    }
}
