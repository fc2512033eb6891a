/*
 * Robolectric tests that drive CameraActivity from the launcher intent through onboarding,
 * remote-config dialogs, segment recording, song picking, photo capture, camera controls and
 * permission handling. Each test builds the screen with launch or launchCamera, then moves the
 * paused main looper by hand with idle, idleFor or runOneTask, or polls with idleUntil while work
 * runs on real threads. Where a step needs real media, finishSegment and takePhoto write a clip or
 * JPEG at the path the app reads before the posted work that reads it runs. setUp registers two
 * cameras and the front-camera feature before any launch, and tearDown stops the server and clears
 * the block flag.
 */
package tv.soldevik.solo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.soldevik.solo.TestMedia.idleUntil;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.TestMedia.Condition;
import tv.soldevik.solo.activities.CameraActivity;
import tv.soldevik.solo.activities.FiltersActivity;
import tv.soldevik.solo.fragments.CameraFragment;
import tv.soldevik.solo.fragments.intro.IntroFragment;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.server.StandInServer;
import tv.soldevik.solo.services.UpdateRemoteConfigService;
import tv.soldevik.solo.utils.Utils;

/**
 * The launcher and its camera screen. Robolectric's camera, codecs and muxer give no pixels, so
 * where a step needs real media the test puts a small clip (or JPEG) where the step reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private Application app;
    /**
     * The app singleton's store of recorded parts, shared with the activity under test; tests
     * count, read and add parts through it.
     */
    private RecordedFilesStorageHelper storage;
    /**
     * Taken per test in setUp and stopped in tearDown; its config map feeds both the remote config
     * fetch and the mask URL.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestMedia.server();
        storage = SoloApp.getInstance().getRecordedFilesStorageHelper();
        // Registers camera 0 as back-facing at 90 degrees and camera 1 as front-facing at 270;
        // CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1, so each id equals its facing.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Declares the front-camera feature so the package manager agrees with the two cameras
        // registered above.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    @After
    public void tearDown() {
        server.stop();
        RemoteConfigManager.setBlockApp(app, false); // its preferences outlive the test
    }

    /**
     * Starts the activity with the package's own launch intent, so the launcher path decides
     * between intro, camera and block dialog, then drains the looper so posted fragment
     * transactions and dialogs exist before any assertion.
     */
    private CameraActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /**
     * Skips onboarding and grants the three permissions the screen asks for, so launch lands on
     * the camera with record enabled; without them record stays disabled, as the permissions test
     * shows.
     */
    private CameraActivity launchCamera() {
        PreferenceManager.setShowIntro(app, false);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return launch();
    }

    /**
     * Null when nothing is in the container, which is how the blocked-app case shows that no
     * screen was added.
     */
    private static Fragment current(CameraActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flCameraContainer);
    }

    /**
     * The paused looper runs posted work only when told; this runs everything due now without
     * moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Sends one event with zero times and coordinates, so only the action differs between calls,
     * then drains the looper so the handler's posted work runs.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0));
        idle();
    }

    /** Holds record for 1.5 s of the looper's clock. */
    private static void holdRecord(View record) throws InterruptedException {
        touch(record, MotionEvent.ACTION_DOWN);
        // Wall time that the recording threads see; idleFor below only moves the looper's clock.
        Thread.sleep(300);
        // Runs everything scheduled within the next 1.5 s of looper time while the button is still
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(record, MotionEvent.ACTION_UP);
    }

    /**
     * Waits for the encoders' finish to be posted, then writes a real 30 fps clip where the muxer
     * wrote and lets the finish run.
     */
    private static void finishSegment(String name) throws Exception {
        // Polls at most 3000 times at 10 ms, about 30 s, and stops as soon as the looper has
        // something queued, which here is the encoders' finish.
        for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Replaces the muxer's output before the queued finish reads it, so the transcoding after
        // it sees real frames.
        TestMedia.squareClip(new File(Utils.getFilePath(RuntimeEnvironment.getApplication(), name)), 30, 15);
        // Only now does the posted finish run.
        idle();
    }

    /** The ghost overlay gets the segment's last frame once it is processed. */
    private static void awaitGhost(CameraActivity activity) throws InterruptedException {
        final ImageView ghost = (ImageView) activity.findViewById(R.id.ivLastFrame);
        idleUntil(0, new Condition() {
            @Override
            public boolean holds() {
                // Assumes the ghost already holds a BitmapDrawable; the condition holds once that
                // drawable carries a bitmap.
                return ((BitmapDrawable) ghost.getDrawable()).getBitmap() != null;
            }
        });
    }

    /** Hands the song back as the music picker's result and waits for the sound editor to show. */
    private static void pickSong(CameraActivity activity, String song) throws InterruptedException {
        // Takes the intent the add-sound click started and delivers it back as RESULT_OK, with the
        // path under PARAM_TRACK and a two-line label under PARAM_TRACK_TEXT that later appears in
        // tv_track_title.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("PARAM_TRACK", song).putExtra("PARAM_TRACK_TEXT", "title\nartist"));
        // The editor loads the song off the main thread, so the test polls until its container
        // turns visible.
        final View editor = activity.findViewById(R.id.flSoundContainer);
        idleUntil(0, new Condition() {
            @Override
            public boolean holds() {
                return editor.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Waits for the screen to start another activity and takes its intent. */
    private static Intent nextStartedActivity(final CameraActivity activity) throws InterruptedException {
        // peek leaves the intent queued so the condition can be checked again; the get below
        // consumes it, so a later call sees only later starts.
        idleUntil(0, new Condition() {
            @Override
            public boolean holds() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Presses a button of the most recent dialog, which must be a support AlertDialog or the cast
     * fails, then drains the looper so the click's effects run.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Whether the analytics stand-in with this tag was given the text. */
    private static boolean logged(String tag, String text) {
        // Matches by substring over every line logged under the tag, so part of an event's text is
        // enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstRunShowsOnboardingWhoseTakeSelfieOpensTheCamera() {
        // Preferences are fresh, so the intro flag is still on and the launcher path shows
        // IntroFragment.
        CameraActivity activity = launch();
        assertTrue(current(activity) instanceof IntroFragment);
        assertTrue(logged("Tracker", "WITH OnBoardingScreen"));
        // Taking a selfie clears the intro flag and swaps in the camera fragment.
        activity.findViewById(R.id.llTakeSelfieContainer).performClick();
        idle();
        assertTrue(current(activity) instanceof CameraFragment);
        assertFalse(PreferenceManager.getShowIntro(app));
        // A second launch shows the cleared flag persisted: it goes straight to the camera.
        assertTrue(current(launch()) instanceof CameraFragment);
    }

    @Test
    public void newStartupMessageShowsOnceAndTheBlockFlagOnlyLetsTheUserOut() throws Exception {
        // Points the config fetch at the local server so the message and block flag come from its
        // config map.
        RemoteConfigManager.setRemoteConfigUrl(app, server.getRemoteConfigUrl());
        server.getConfig().put("startup_message", "New filters!");
        // The service stores what it fetched off the main thread; the condition waits for the
        // message flag in preferences.
        fetchConfig(new Condition() {
            @Override
            public boolean holds() {
                return RemoteConfigManager.isShowStartupMessage(app);
            }
        });
        CameraActivity activity = launch();
        assertEquals("New filters!", messageOf(ShadowDialog.getLatestDialog()));
        assertNotNull(current(activity));
        // Forgets the recorded dialogs so the next launch can be checked for showing none, proving
        // the message shows once.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());

        // startup_message is still in the config, so the blocked launch after the second fetch
        // shows that same text.
        server.getConfig().put("block_application", true);
        fetchConfig(new Condition() {
            @Override
            public boolean holds() {
                return RemoteConfigManager.isBlockApp(app);
            }
        });
        activity = launch();
        // Blocked: no fragment is put into the container.
        assertNull(current(activity));
        assertEquals("New filters!", messageOf(ShadowDialog.getLatestDialog()));
        // The dialog cannot be dismissed, and its positive button finishes the activity.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** Runs the config service as SoloApp starts it, until what it fetched is stored. */
    private static void fetchConfig(Condition stored) throws InterruptedException {
        // Creates the service and delivers one start command with flags 0 and start id 1, as a
        // startService call would.
        Robolectric.buildService(UpdateRemoteConfigService.class, new Intent()).create().startCommand(0, 1);
        idleUntil(0, stored);
    }

    private static String messageOf(Dialog dialog) {
        // Reads the android.R.id.message view that an AlertDialog's body uses; a dialog without it
        // gives a null view here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void holdingRecordRecordsASegmentThatIsTranscodedAndUploaded() throws Exception {
        CameraActivity activity = launchCamera();
        View record = activity.findViewById(R.id.ibRecord);
        // Holds record for 1.5 s of looper time, then supplies the clip the first segment's
        // transcoder reads.
        holdRecord(record);
        finishSegment("solo_in_000.mp4");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNext).getVisibility());
        assertTrue(logged("FlurryAgent", "Segment recorded"));
        awaitGhost(activity);
        assertEquals(1, storage.getCount());
        RecordedFileModel segment = storage.get(0);
        // The mask endpoint is the svs_segmentation config value with the segment's UUID appended;
        // the body is a run of int length prefixes, each followed by that many bytes.
        DataInputStream masks = new DataInputStream(new URL(server.getConfig().get("svs_segmentation")
                + segment.getFileUUID().toString()).openStream());
        int count = 0;
        // Counts records until readLength gives -1 at end of stream, or a length of 0 or less,
        // skipping each body with readFully.
        for (int length; (length = readLength(masks)) > 0; count++) {
            masks.readFully(new byte[length]);
        }
        // One mask per frame of the stored segment shows every frame was sent to the server.
        assertEquals(segment.getFramesCount(), count);
    }

    @Test
    public void aPickedSongShowsTheSoundEditorAndNextTrimsItForTheEditor() throws Exception {
        // A 10.5 s mp3, made playable so the sound editor can load it.
        String song = TestMedia.mp3("song.mp3", 10.5);
        TestMedia.playable(song);
        final CameraActivity activity = launchCamera();
        click(activity.findViewById(R.id.ib_add_sound));
        pickSong(activity, song);
        // The editor is added under the tag SoundViewFragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SoundViewFragment").isAdded());
        assertEquals("title\nartist", ((TextView) activity.findViewById(R.id.tv_track_title)).getText().toString());
        // With the editor open, Next leaves it so record can be held.
        click(activity.findViewById(R.id.btnNext));
        View record = activity.findViewById(R.id.ibRecord);
        holdRecord(record);
        finishSegment("solo_in_000.mp4");
        // With one recorded part, Next starts FiltersActivity.
        click(activity.findViewById(R.id.btnNext));
        Intent next = nextStartedActivity(activity);
        assertEquals(FiltersActivity.class.getName(), next.getComponent().getClassName());
        String trimmed = next.getStringExtra("ARG_RECORDED_AUDIO");
        // The picked song is trimmed into a fixed file under the app's path.
        assertEquals(Utils.getFilePath(app, "trimmedAudio.mp3"), trimmed);
        // Under 3 s after a 1.5 s recording, so the trim follows the recording and not the 10.5 s
        // song.
        assertTrue(new TestMedia.Probe(trimmed).durationMs < 3000);

        // The parts are deleted, the song is picked again and removed: the next clip has no music.
        awaitGhost(activity); // no grab's event is left pending on the bus that outlives the test
        // Back with parts asks before deleting them; the positive button confirms.
        click(activity.findViewById(R.id.btnBack));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        click(activity.findViewById(R.id.ib_add_sound));
        pickSong(activity, song);
        // Removing the sound clears the picked track, so the next Next passes no
        // ARG_RECORDED_AUDIO extra.
        click(activity.findViewById(R.id.tvRemoveSound));
        click(activity.findViewById(R.id.btnNext));
        holdRecord(record);
        finishSegment("solo_in_000.mp4");
        click(activity.findViewById(R.id.btnNext));
        assertNull(nextStartedActivity(activity).getStringExtra("ARG_RECORDED_AUDIO"));
        awaitGhost(activity);
    }

    /** The first clip cannot be written, so recording does not start; the controls come back. */
    @Test
    public void aRecordingThatCannotStartLeavesTheControlsUsable() throws Exception {
        CameraActivity activity = launchCamera();
        // A directory at the first clip's path means no file can be written there.
        File clip = new File(Utils.getFilePath(app, "solo_in_000.mp4"));
        assertTrue(clip.mkdirs());
        View record = activity.findViewById(R.id.ibRecord);
        // A bare tap, down then up, with no hold.
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        // Both controls are checked enabled after the failed start.
        assertTrue(activity.findViewById(R.id.ibImportButton).isEnabled());
        assertTrue(activity.findViewById(R.id.ibTimerButton).isEnabled());
    }

    /** A clip that fails to transcode after Next shows the processing error in place of Buffering. */
    @Test
    public void aClipThatFailsToTranscodeAfterNextShowsTheErrorInsteadOfBuffering() throws Exception {
        CameraActivity activity = launchCamera();
        View record = activity.findViewById(R.id.ibRecord);
        holdRecord(record);
        // What Robolectric's muxer wrote is no video. Next is tapped right after the task that
        // ends the recording and starts its transcoding, before the failure can come back.
        View next = activity.findViewById(R.id.btnNext);
        // Runs the looper one task at a time, sleeping 10 ms when it is idle, until Next turns
        // enabled, failing after 60 s of wall time; draining it in one go would also run the
        // failure before the tap.
        for (long end = System.currentTimeMillis() + 60000; !next.isEnabled(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Clicked without idling so the latest dialog is the buffering one this click showed.
        next.performClick();
        final Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering instanceof ProgressDialog);
        // Waits until a newer dialog replaces it as the latest.
        idleUntil(0, new Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() != buffering;
            }
        });
        assertEquals(app.getString(R.string.processing_error_dialog_message), messageOf(ShadowDialog.getLatestDialog()));
        // The error dismisses the buffering dialog it replaces.
        assertFalse(buffering.isShowing());
    }

    @Test
    public void timerCountsDownFiveToOneThenRecordsUntilTheCap() throws Exception {
        CameraActivity activity = launchCamera();
        // The timer button starts a countdown shown in ivCountTimer.
        click(activity.findViewById(R.id.ibTimerButton));
        ImageView countdown = (ImageView) activity.findViewById(R.id.ivCountTimer);
        List<Integer> shown = new ArrayList<Integer>();
        // Samples every 100 ms of looper time while the countdown is visible and keeps a drawable
        // id only when it differs from the last kept one, so a digit shown for several samples is
        // listed once.
        while (countdown.getVisibility() == View.VISIBLE) {
            int image = shadowOf(countdown.getDrawable()).getCreatedFromResId();
            if (shown.isEmpty() || shown.get(shown.size() - 1) != image) {
                shown.add(image);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(Arrays.asList(R.drawable.ic_timer_countdown_5, R.drawable.ic_timer_countdown_4,
                R.drawable.ic_timer_countdown_3, R.drawable.ic_timer_countdown_2, R.drawable.ic_timer_countdown_1), shown);
        // When the countdown ends recording has begun: the first clip file exists.
        assertTrue(new File(Utils.getFilePath(app, "solo_in_000.mp4")).exists());
        Thread.sleep(100); // a stop within 66 ms of the start (real time) is retried
        // 11 s of looper time runs past the recording cap, so the recording stops without a touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        finishSegment("solo_in_000.mp4");
        final View record = activity.findViewById(R.id.ibRecord);
        idleUntil(0, new Condition() {
            @Override
            public boolean holds() {
                return storage.getCount() == 1;
            }
        });
        // Once the capped segment is stored, record is still disabled.
        assertFalse(record.isEnabled());
        awaitGhost(activity);
    }

    /**
     * Photo tab, record touched; the picture the camera saved is a JPEG, or 700 bytes that are none,
     * or (null) what the camera wrote.
     */
    private CameraActivity takePhoto(final Boolean readable) {
        // The path of the first picture the camera saves.
        final File jpg = new File(Utils.getFilePath(app, "solo_in_000.jpg"));
        // Every AsyncTask runs at once on the calling thread; after each one the executor writes
        // or leaves the picture, so work that reads the file later sees the chosen bytes.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
                try {
                    if (readable == null) {
                        return;
                    } else if (readable) {
                        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
                    } else {
                        // 700 zero bytes: a file with content that no JPEG decoder reads.
                        Files.write(jpg.toPath(), new byte[700]);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        CameraActivity activity = launchCamera();
        ((TabLayout) activity.findViewById(R.id.tlVideoPhotoTabs)).getTabAt(1).select();
        // Drains the looper after selecting the Photo tab.
        idle();
        assertTrue(SelectedMediaTypeHelper.isPhotoSelected());
        // Only the down event is sent; on the Photo tab it takes the picture.
        touch(activity.findViewById(R.id.ibRecord), MotionEvent.ACTION_DOWN);
        return activity;
    }

    @Test
    public void photoTabTakesAPictureThatBecomesAClipForTheEditor() throws Exception {
        final CameraActivity activity = takePhoto(true);
        assertEquals(FiltersActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
        // The photo is stored as one part whose transcoded file is not empty.
        assertEquals(1, storage.getCount());
        assertTrue(new File(storage.get(0).getTranscodedFileName()).length() > 0);
        awaitGhost(activity);
    }

    @Test
    public void unreadablePictureEndsInThePhotoErrorAndNoParts() throws Exception {
        takePhoto(false);
        idleUntil(0, new Condition() {
            @Override
            public boolean holds() {
                return "Error while processing photo".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The failed photo leaves no part in storage.
        assertTrue(storage.isEmpty());
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering instanceof ProgressDialog);
        // The buffering dialog was shown and has been dismissed by the error.
        assertFalse(buffering.isShowing());
    }

    @Test
    public void unwritablePictureEndsInThePictureErrorWithoutBuffering() throws Exception {
        // A directory at the JPEG path makes saving fail; takePhoto(null) writes nothing over it.
        assertTrue(new File(Utils.getFilePath(app, "solo_in_000.jpg")).mkdirs());
        takePhoto(null);
        idleUntil(0, new Condition() {
            @Override
            public boolean holds() {
                return app.getString(R.string.error_while_taking_picture).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering instanceof ProgressDialog);
        assertFalse(buffering.isShowing());
    }

    @Test
    public void cameraControlsSwitchCameraTorchGhostAndTabs() {
        // The test keeps this Parameters object of camera 0 and reads the flash mode from it after
        // the app changes it.
        Camera.Parameters back = Camera.open(0).getParameters();
        shadowOf(back).setSupportedFlashModes("off", "torch");
        CameraActivity activity = launchCamera();
        // The front camera, id 1, opens first, and the switch starts selected.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        View switchCamera = activity.findViewById(R.id.ivChangeCamera);
        View torch = activity.findViewById(R.id.ivFlashMode);
        assertTrue(switchCamera.isSelected());
        click(switchCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(switchCamera.isSelected());
        // Torch toggles the back camera between its two supported flash modes.
        click(torch);
        assertTrue(torch.isSelected());
        assertEquals("torch", back.getFlashMode());
        click(torch);
        assertEquals("off", back.getFlashMode());
        View ghost = activity.findViewById(R.id.ivLastFrame);
        // The ghost toggles between visible at half alpha and invisible.
        click(activity.findViewById(R.id.ivShowLastFrame));
        assertEquals(View.VISIBLE, ghost.getVisibility());
        assertEquals(0.5f, ghost.getAlpha(), 0);
        click(activity.findViewById(R.id.ivShowLastFrame));
        assertEquals(View.INVISIBLE, ghost.getVisibility());
        ((TabLayout) activity.findViewById(R.id.tlVideoPhotoTabs)).getTabAt(1).select();
        assertTrue(SelectedMediaTypeHelper.isPhotoSelected());
        ((TabLayout) activity.findViewById(R.id.tlVideoPhotoTabs)).getTabAt(0).select();
        assertTrue(SelectedMediaTypeHelper.isVideo());
    }

    @Test
    public void deletingPartsAndLeavingAskForConfirmation() {
        CameraActivity activity = launchCamera();
        // Adding a part straight to storage is enough for back and leaving to ask first.
        storage.add(new RecordedFileModel(UUID.randomUUID(), "part.mp4"));
        click(activity.findViewById(R.id.btnBack));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storage.isEmpty());
        storage.add(new RecordedFileModel(UUID.randomUUID(), "part.mp4"));
        activity.onBackPressed();
        // Negative keeps both the parts and the activity.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Positive deletes the parts and then finishes.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storage.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsShowTheSnackbarWithAllowOrSettings() throws Exception {
        // Intro skipped but nothing granted, so launch asks for permissions and record stays
        // disabled.
        PreferenceManager.setShowIntro(app, false);
        CameraActivity activity = launch();
        assertFalse(activity.findViewById(R.id.ibRecord).isEnabled());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Denies every requested permission.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        Thread.sleep(600);
        // Delivers the denial under request code 1.
        activity.onRequestPermissionsResult(1, asked, denied);
        idle();
        assertEquals(app.getString(R.string.permission_message_camera_and_storage),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        TextView action = (TextView) activity.findViewById(R.id.snackbar_action);
        assertEquals(app.getString(R.string.button_allow_title), action.getText().toString());
        // Allow asks again, this time for two permissions.
        action.performClick();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        activity.onRequestPermissionsResult(1, asked, denied);
        idle();
        action = (TextView) activity.findViewById(R.id.snackbar_action);
        // After a second denial the action offers Settings, which opens the app's details screen.
        assertEquals(app.getString(R.string.button_settings_title), action.getText().toString());
        action.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The result array still reports denial, yet the message then names only storage: the
        // screen reads the granted state, not just the array.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(1, asked, denied);
        idle();
        assertEquals(app.getString(R.string.permission_message_storage),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    /**
     * Reads the next int length prefix; end of stream or any read error gives -1, which ends the
     * counting loop.
     */
    private static int readLength(DataInputStream in) {
        try {
            return in.readInt();
        } catch (IOException e) {
            return -1;
        }
    }
}
