/*
 * Drives MediaPickActivity under Robolectric over gallery rows inserted through TestMedia's
 * MediaStore provider, each also registered with ShadowMediaPlayer so a player reports the row's
 * length. start() sets the shared photo flag, may grant storage, and builds the screen with the
 * pick type and duration limits in its extras; pickFirstAndDone then waits for Done to enable and
 * taps it. The video tests find the preview's recording with recordedFile and overwrite it with a
 * real clip before checking the editor launch or the returned result. The trim views are also
 * checked alone, and controller is kept in a field so tearDown can close whatever screen a test
 * opened.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestMedia.idleUntil;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.TestMedia.Condition;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.server.StandInServer;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.view.TrimBackgroundView;
import tv.soldevik.solo.view.TrimVideoView;

/**
 * The gallery picker as the camera screen (IMPORT) and the editor (UPLOAD) start it, over
 * MediaStore rows that point at media made here. GL draws nothing here, so the clip the preview
 * records is replaced by a real one before the recording ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPickActivityTest {
    /**
     * Indexed by the photo flag in addToGallery: index 0 for a photo row, 1 for a video row.
     */
    private static final String[] MIME = {"image/jpeg", "video/mp4"};
    private Activity activity;
    /**
     * Stays null in tests that never call start, so tearDown must check it; the failing-photo test
     * also closes each round itself and sets it back to null.
     */
    private ActivityController<MediaPickActivity> controller;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Started before every test and stopped in tearDown, so each test gets its own server.
        server = TestMedia.server();
    }

    /** Closes the screen so that it leaves the EventBus, as it does when it closes. */
    @After
    public void tearDown() {
        // Closes the screen through pause, stop and destroy, in lifecycle order.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** One gallery row for the file; a video also gets its length for the media player. */
    private static void addToGallery(String path, boolean photo, int durationMs) {
        // Registers the provider under the "media" authority on every call, before the insert
        // below goes through the resolver to it.
        Robolectric.setupContentProvider(TestMedia.MediaStoreProvider.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, path);
        row.put(MediaStore.MediaColumns.MIME_TYPE, MIME[photo ? 0 : 1]);
        row.put(MediaStore.MediaColumns.DATE_ADDED, 1);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(photo
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        // Robolectric's player knows only the durations it is told; keying the info by the uri
        // that insert returned makes a player set to that row report durationMs, and photo rows
        // pass 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * maxMs and minMs become the two duration-limit extras; the photo flag is set before the
     * screen is built, and with storageGranted false the permission stays ungranted so the screen
     * must ask for it.
     */
    private void start(MediaPickType type, int maxMs, int minMs, boolean photo, boolean storageGranted) {
        SelectedMediaTypeHelper.setPhoto(photo);
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickActivity.class);
        intent.putExtra("ARG_MEDIA_PICK_TYPE", type);
        intent.putExtra("ARG_MAX_VIDEO_DURATION_MS", maxMs);
        intent.putExtra("ARG_MINIMUM_VIDEO_DURATION_MS", minMs);
        controller = Robolectric.buildActivity(MediaPickActivity.class, intent);
        // setup() runs create through resume and makes the screen visible, so its views can be
        // found as soon as this returns.
        activity = controller.setup().get();
    }

    /** Waits for the preview of the newest gallery item, then taps Done. */
    private void pickFirstAndDone() throws InterruptedException {
        final View done = activity.findViewById(R.id.ibMediaPickDone);
        // Done is disabled until the preview of the newest item is ready, so tapping it earlier
        // would do nothing.
        idleUntil(20, new Condition() {
            public boolean holds() {
                return done.isEnabled();
            }
        });
        done.performClick();
    }

    /** The thumbnails that the trim strip holds. */
    private List<?> strip() {
        try {
            // The strip keeps its thumbnails in a private field, read here by reflection; a
            // renamed field becomes an AssertionError so the test fails instead of passing
            // quietly.
            Field frames = TrimBackgroundView.class.getDeclaredField("frames");
            frames.setAccessible(true);
            // Reads through controller, so this only works after start has built the screen.
            return (List<?>) frames.get(controller.get().findViewById(R.id.tbvTrimBackground));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The file the preview records into, once the recording has started. */
    private File recordedFile() throws InterruptedException {
        // A one-element array lets the anonymous Condition hand back the file, because a captured
        // local must be final.
        final File[] found = new File[1];
        idleUntil(20, new Condition() {
            public boolean holds() {
                // Rescans the files folder on every poll; if several files match, the last one
                // listed wins.
                for (File file : activity.getFilesDir().listFiles()) {
                    if (file.getName().startsWith("solo_pick_video_")) {
                        found[0] = file;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    private void awaitEditor() throws InterruptedException {
        idleUntil(20, new Condition() {
            public boolean holds() {
                // Peeking leaves the intent queued, so the getNextStartedActivity call below takes
                // that same intent.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FiltersActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one recorded segment must have been stored by the time the editor starts.
        assertEquals(1, SoloApp.getInstance().getRecordedFilesStorageHelper().getCount());
    }

    @Test
    public void videoImportReachesTheEditorWithItsSegmentStored() throws Exception {
        addToGallery(TestMedia.clip("gallery.mp4", 64, 48, 20, true), false, 2000);
        // The listener holds up the creation of every player until the strip has 8 thumbnails,
        // giving up after 20 seconds.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // As on a slow device, the preview's player is made only once the thumbnail grab has ended.
                long end = System.currentTimeMillis() + 20000;
                try {
                    while (strip().size() < 8 && System.currentTimeMillis() < end) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Import of a video with a 10000 ms maximum, no minimum and storage granted.
        start(MediaPickType.IMPORT, 10000, 0, false, true);
        pickFirstAndDone();
        // All 8 thumbnails were taken even though the preview's player was created late.
        assertEquals("thumbnails of the picked clip", 8, strip().size());
        String recorded = recordedFile().getPath();
        // Only the name after the last '/' is passed, so the real clip is written over the
        // recording before it ends.
        TestMedia.clip(recorded.substring(recorded.lastIndexOf('/') + 1), 64, 64, 19, false);
        awaitEditor();
        RecordedFileModel model = SoloApp.getInstance().getRecordedFilesStorageHelper().get(0);
        // The editor's stored model names its output files; the transcoded one is probed for size
        // and sound.
        TestMedia.Probe probe = new TestMedia.Probe(model.getTranscodedFileName());
        assertEquals(480, probe.width);
        assertTrue("sound of the picked range put back", probe.audio);
        // The file prepared for the server must hold exactly as many frames as the model counted.
        assertEquals(model.getFramesCount(), new TestMedia.Probe(model.getServerReadyFileName()).frames);
    }

    @Test
    public void photoImportReachesTheEditorWithItsSegmentStored() throws Exception {
        File photo = new File(TestMedia.path("gallery.jpg"));
        // An 80x60 all-black image written as JPEG gives the gallery a real photo file.
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        addToGallery(photo.getPath(), true, 0);
        start(MediaPickType.IMPORT, 10000, 0, true, true);
        pickFirstAndDone();
        awaitEditor();
        TestMedia.Probe probe = new TestMedia.Probe(SoloApp.getInstance().getRecordedFilesStorageHelper()
                .get(0).getTranscodedFileName());
        // A photo segment must still come out as a file with at least one frame.
        assertTrue(probe.frames > 0);
    }

    /** The photo cannot be saved (no files folder), then saves unreadable: each ends in its message. */
    @Test
    public void aPhotoThatFailsToSaveOrConvertClosesTheBufferingDialog() throws Exception {
        File photo = new File(TestMedia.path("gallery.jpg"));
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        addToGallery(photo.getPath(), true, 0);
        final File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The files folder is moved to this sibling path to make saving fail.
        final File aside = new File(files.getPath() + "_aside");
        // Round false moves the files folder away while the task runs, so the photo cannot be
        // saved and error_while_taking_picture is expected; round true saves, then the saved photo
        // is overwritten with zero bytes, so conversion fails and processing_error_dialog_title is
        // expected.
        for (final boolean saves : new boolean[]{false, true}) {
            // Each AsyncTask then runs inline in execute, with the folder moved around it and the
            // saved photo overwritten afterwards.
            ShadowPausedAsyncTask.overrideExecutor(new Executor() {
                public void execute(Runnable command) {
                    if (!saves) {
                        files.renameTo(aside);
                    }
                    command.run();
                    // Puts the folder back after every task; when it was never moved, renameTo
                    // only returns false.
                    aside.renameTo(files);
                    // Lists the folder only after it is back, so the photo saved in this round is
                    // found.
                    for (File file : files.listFiles()) {
                        if (file.getName().startsWith("solo_pick_photo_")) {
                            try {
                                Files.write(file.toPath(), new byte[700]);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            });
            start(MediaPickType.IMPORT, 10000, 0, true, true);
            pickFirstAndDone();
            final String error = activity.getString(saves ? R.string.processing_error_dialog_title : R.string.error_while_taking_picture);
            idleUntil(0, new Condition() {
                public boolean holds() {
                    return error.equals(ShadowToast.getTextOfLatestToast());
                }
            });
            // The buffering dialog must be a ProgressDialog and already dismissed once the error
            // toast is up.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
            // Each round closes its own screen and clears controller so the next start builds a
            // fresh one and tearDown does not close it twice.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @Test
    public void uploadReturnsTheRecordedFile() throws Exception {
        addToGallery(TestMedia.clip("background.mp4", 64, 48, 30, true), false, 3000);
        // Upload with minimum and maximum both 1500 ms on a 3000 ms clip.
        start(MediaPickType.UPLOAD, 1500, 1500, false, true);
        pickFirstAndDone();
        File recorded = recordedFile();
        idleUntil(20, new Condition() {
            public boolean holds() {
                // On upload the screen finishes itself instead of starting the editor.
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the path of the file the preview recorded into.
        assertEquals(recorded.getPath(), shadowOf(activity).getResultIntent().getStringExtra("ARG_RESULT_FILE_NAME"));
    }

    /** The gallery as the picker reads it, keeping the last cursor it gave out. */
    public static class WatchedMediaStore extends TestMedia.MediaStoreProvider {
        /**
         * Static, so the test can read it after the resolver's call returns; each query overwrites
         * it.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Records the cursor, then hands it back unchanged.
            return last = super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void filePathLookupClosesItsCursor() {
        // Registers the watching provider under "media" in place of the plain one.
        Robolectric.setupContentProvider(WatchedMediaStore.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/clip.mp4");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        assertEquals("/sdcard/DCIM/clip.mp4", MediaUtils.getFilePath(resolver, uri));
        // getFilePath must close the cursor it asked for once it has read the path.
        assertTrue(WatchedMediaStore.last.isClosed());
    }

    @Test
    public void deniedStorageShowsTheSnackbarThatAsksAgain() throws Exception {
        start(MediaPickType.IMPORT, 10000, 0, false, false);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Kept so that the request made after tapping Allow can be told apart from it by identity.
        Object request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The user took a while in the system dialog, so it was no "never ask again".
        Thread.sleep(600);
        // Delivers the denial straight to the screen, as the system dialog would.
        activity.onRequestPermissionsResult(999, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the main looper so the snackbar is built before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = (TextView) activity.findViewById(R.id.snackbar_text);
        assertEquals(activity.getString(R.string.permission_message_storage), text.getText().toString());
        TextView action = (TextView) activity.findViewById(R.id.snackbar_action);
        assertEquals(activity.getString(R.string.button_allow_title), action.getText().toString());
        action.performClick();
        // A new request object proves that tapping Allow asked for storage again.
        assertTrue(request != shadowOf(activity).getLastRequestedPermission());
        // Without storage, Done stays disabled.
        assertTrue(!activity.findViewById(R.id.ibMediaPickDone).isEnabled());
    }

    @Test
    public void unreadableFileGivesItsMessage() throws Exception {
        // A text file with a video name, so the gallery row points at data that cannot be read as
        // a video.
        File broken = new File(TestMedia.path("broken.mp4"));
        FileWriter writer = new FileWriter(broken);
        writer.write("not a video");
        writer.close();
        addToGallery(broken.getPath(), false, 1000);
        start(MediaPickType.IMPORT, 10000, 0, false, true);
        idleUntil(20, new Condition() {
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(activity.getString(R.string.sorry_cant_open_this_file), ShadowToast.getTextOfLatestToast());
        // After the error, Done stays disabled, so nothing can be picked.
        assertTrue(!activity.findViewById(R.id.ibMediaPickDone).isEnabled());
    }

    private static int exactly(int px) {
        // Builds an EXACTLY measure spec so the view takes exactly px.
        return View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void trimWindowSetNearTheEndStopsAtTheLastFrameAndStillMoves() {
        TrimVideoView trim = new TrimVideoView(RuntimeEnvironment.getApplication());
        // Measured and laid out at 1000x60 so marker positions map to pixels.
        trim.measure(exactly(1000), exactly(60));
        trim.layout(0, 0, 1000, 60);
        // 101 frames, a 30-frame window, and a start at 90: the window is clamped at the last
        // frame, so the count is 10 rather than 30.
        trim.setTotalFrames(101);
        trim.setMaxFramesBetweenMarkers(30);
        trim.setStartFrame(90);
        assertEquals(10, trim.getFramesCount());
        // A 5 px drag to the left, from x 950 to x 945.
        trim.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 950, 10, 0));
        trim.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 945, 10, 0));
        View start = trim.findViewById(R.id.mvStartMarker);
        // The start marker moved to a left margin of 895, so the clamped window can still be
        // dragged.
        assertEquals(895, ((ViewGroup.MarginLayoutParams) start.getLayoutParams()).leftMargin);
    }

    /** A landscape frame less wide than a strip cell (here 60x50 into 100x50) is cropped, not failed. */
    @Test
    public void aNearlySquareLandscapeFrameGoesIntoTheStrip() {
        // At 804x54 each strip cell is wider than the 60x50 frame; the test passes if addFrame
        // throws nothing.
        TrimBackgroundView strip = new TrimBackgroundView(RuntimeEnvironment.getApplication());
        strip.measure(exactly(804), exactly(54));
        strip.addFrame(0, Bitmap.createBitmap(60, 50, Bitmap.Config.ARGB_8888));
    }
}
