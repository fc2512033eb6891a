/*
 * Builds ShareActivity with extras, after registering every package in PACKAGES as installed with
 * a SEND activity for images and videos so each share intent can resolve. The video tests wait
 * until ShadowMediaScannerConnection has recorded the prepared file, then probe its frames, key
 * frames and the tone strengths measured by toneLevels; the photo tests write a 64x64 JPEG. tap()
 * clicks a row's icon and idles the main looper, and assertShared takes the next started intent
 * and checks its target package, stream uri and text. The @After puts the shared photo flag back
 * to video, so later tests do not inherit a photo run.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;

/**
 * ShareActivity started as the editor starts it: the 3 s clip is prepared with ffmpeg, then the
 * targets are tapped in the list. The target apps count as installed with a share activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShareActivityTest {
    /**
     * Each entry is registered in start() with a SEND activity named by the package plus ".Share".
     */
    private static final String[] PACKAGES = {"com.facebook.katana", "com.facebook.orca", "com.snapchat.android",
            "com.instagram.android", "com.whatsapp", "com.twitter.android"};
    private ShareActivity activity;

    @After
    public void backToVideo() {
        SelectedMediaTypeHelper.setPhoto(false);
    }

    @Test
    public void videoGetsMusicMixedInAndKeyFramesEvery10() throws Exception {
        String video = prepareVideo(true);
        // The prepared file is the one written by the key-frame stage.
        assertEquals(video, TestMedia.path("filtered_video_forced_keyframes.mp4"));
        TestMedia.Probe probe = new TestMedia.Probe(video);
        assertEquals(30, probe.frames);
        // 30 frames with a key frame every 10, at 0, 10 and 20.
        assertEquals(Arrays.asList(0, 10, 20), probe.keyFrames);
        // levels[0] is the clip's 440 Hz tone and levels[1] the music's 1000 Hz, both from the
        // first second of sound.
        double[] levels = toneLevels(video);
        assertTrue("clip sound", levels[0] > 500);
        assertTrue("music", levels[1] > 500);
    }

    @Test
    public void videoGetsItsSoundReplacedByMusic() throws Exception {
        // Without mixing, the clip's tone must drop below 100 while the music stays above 500.
        double[] levels = toneLevels(prepareVideo(false));
        assertTrue("clip sound gone", levels[0] < 100);
        assertTrue("music", levels[1] > 500);
    }

    @Test
    public void clipTooShortForTargetShowsItsWarning() throws Exception {
        String video = prepareVideo(false);
        tap(3); // Instagram wants more than 3 s
        // The short clip starts no app; a dialog shows the length to two decimals instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Current video is 3.00 seconds length", title.getText().toString());
        tap(0); // Facebook takes it
        // The first row has no comment step, so EXTRA_TEXT is null.
        assertShared("com.facebook.katana", video, null);
    }

    @Test
    public void aFailedStageEndsTheWaitOfAShareTappedDuringProcessing() throws Exception {
        // A folder where the key-frame stage writes makes that last stage fail.
        new File(TestMedia.path("filtered_video_forced_keyframes.mp4")).mkdir();
        // A tap made while processing is still running must wait for it, and then see it fail.
        start(new Intent()
                .putExtra("ARG_ORIGINAL_VIDEO", TestMedia.clip("concatenated.mp4", 64, 48, 30, true))
                .putExtra("ARG_VIDEO_FILE_TO_SHARE", TestMedia.clip("solo_filtered_video.mp4", 64, 48, 30, false)));
        tap(0);
        // The processing dialog shown for the waiting tap.
        Dialog processing = ShadowDialog.getLatestDialog();
        assertTrue(processing.isShowing());
        TestMedia.idleUntil(100, new TestMedia.Condition() {
            public boolean holds() {
                return activity.getString(R.string.error_while_set_key_frames).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Runs 200 ms more of main-looper time after the error toast, so the dialog is already
        // closed when it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(processing.isShowing());
        // The failed stage must not start any share.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachTargetStartsItsAppsShareIntentWithThePhoto() throws Exception {
        String photo = startWithPhoto();
        // Position 3 is skipped here because it opens a dialog instead of a share, as the save
        // test shows.
        String[] order = {"com.facebook.katana", "com.facebook.orca", "com.snapchat.android", null,
                "com.instagram.android", "com.whatsapp", "com.twitter.android"};
        for (int i = 0; i < order.length; i++) {
            if (order[i] == null) {
                continue;
            }
            tap(i);
            String comment = null;
            if (i >= 5) { // WhatsApp and Twitter ask for a comment first
                comment = "hello " + i;
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(R.id.etShareComment)).setText(comment);
                // Confirming the comment dialog sends the share; the idle lets its click handling
                // run.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertShared(order[i], photo, comment);
        }
    }

    @Test
    public void saveAndMusicallyCopyThePhotoToPictures() throws Exception {
        String photo = startWithPhoto();
        // Position 7 saves the photo and reports the path in a toast.
        tap(7);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("File saved to\n"));
        // The saved path is read from the toast, after its fixed prefix.
        File saved = new File(toast.substring("File saved to\n".length()));
        assertEquals("Pictures", saved.getParentFile().getName());
        // An equal length shows that the file was copied as it is, and the scanner must have been
        // told about the copy.
        assertEquals(new File(photo).length(), saved.length());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));

        // Position 3 opens a dialog whose title is the photo variant.
        tap(3);
        TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMusicalLyDialogTitle);
        assertEquals(activity.getString(R.string.dialog_musical_ly_title_photo), text.getText().toString());
    }

    private String startWithPhoto() throws Exception {
        SelectedMediaTypeHelper.setPhoto(true);
        String photo = TestMedia.path("solo_filtered_photo.jpg");
        // An all-black 64x64 image written as the filtered photo to share.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo));
        start(new Intent().putExtra("ARG_PHOTO_FILE_TO_SHARE", photo));
        return photo;
    }

    /**
     * Starts with a 3 s clip with a 440 Hz sound, its silent filtered copy and 1000 Hz music, and
     * waits until the prepared file is scanned; returns it.
     */
    private String prepareVideo(boolean mix) throws Exception {
        // Set before building the screen, which reads the flag while it starts.
        SelectedMediaTypeHelper.setPhoto(false);
        start(new Intent()
                .putExtra("ARG_ORIGINAL_VIDEO", TestMedia.clip("concatenated.mp4", 64, 48, 30, true))
                .putExtra("ARG_VIDEO_FILE_TO_SHARE", TestMedia.clip("solo_filtered_video.mp4", 64, 48, 30, false))
                .putExtra("ARG_AUDIO_FILE_TO_SHARE", TestMedia.mp3("trimmedAudio.mp3", 3, 1000))
                .putExtra("ARG_MIX_AUDIO", mix)
                .putExtra("ARG_VIDEO_DURATION", 3000L));
        // The prepared file is taken to be the first path the scanner recorded.
        TestMedia.idleUntil(100, new TestMedia.Condition() {
            public boolean holds() {
                return !ShadowMediaScannerConnection.getSavedPaths().isEmpty();
            }
        });
        String video = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // Robolectric's MediaPlayer decodes nothing: it is told the duration javacv reads.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(video)),
                new ShadowMediaPlayer.MediaInfo((int) new TestMedia.Probe(video).durationMs, 0));
        return video;
    }

    private void start(Intent intent) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String name : PACKAGES) {
            ComponentName share = new ComponentName(name, name + ".Share");
            // Adds the activity only if absent, then gives it a filter for ACTION_SEND with both
            // data types, so queries and share intents for a photo or a video resolve to it.
            packages.addActivityIfNotPresent(share);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("image/*");
            filter.addDataType("video/*");
            packages.addIntentFilterForActivity(share, filter);
        }
        activity = Robolectric.buildActivity(ShareActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ShareActivity.class)).setup().get();
    }

    private void tap(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvShareList);
        // The click goes to the icon inside the row, not to the row itself.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivShareIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShared(String targetPackage, String file, String comment) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A share may name a full component or only a package, so both forms are compared with the
        // expected package.
        assertEquals(targetPackage, share.getComponent() != null ? share.getComponent().getPackageName() : share.getPackage());
        // The stream is compared as a file uri built from the path.
        assertEquals(Uri.fromFile(new File(file)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(comment, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Strength of the clip's 440 Hz and the music's 1000 Hz in the first second of the sound.
     */
    private static double[] toneLevels(String path) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
        // Samples come as shorts in one channel, so frame.samples[0] holds mono audio.
        grabber.setSampleMode(FrameGrabber.SampleMode.SHORT);
        grabber.setAudioChannels(1);
        grabber.start();
        int rate = grabber.getSampleRate();
        // One second of sound: rate shorts, for example 44100 at 44100 Hz.
        ShortBuffer sound = ShortBuffer.allocate(rate);
        // Stops when the buffer is full or the stream ends; a shorter stream leaves the rest of
        // the buffer at zero.
        for (Frame frame = grabber.grabSamples(); frame != null && sound.hasRemaining(); frame = grabber.grabSamples()) {
            ShortBuffer samples = (ShortBuffer) frame.samples[0];
            while (samples.hasRemaining() && sound.hasRemaining()) {
                sound.put(samples.get());
            }
        }
        grabber.release();
        double[] levels = new double[2];
        double[] tones = {440, 1000};
        for (int t = 0; t < 2; t++) {
            double re = 0, im = 0;
            // Correlates the second with a cosine and a sine at the tone's frequency, which
            // measures one frequency of a Fourier transform; the whole second holds a whole number
            // of cycles for both tones.
            for (int i = 0; i < rate; i++) {
                re += sound.get(i) * Math.cos(2 * Math.PI * tones[t] * i / rate);
                im += sound.get(i) * Math.sin(2 * Math.PI * tones[t] * i / rate);
            }
            // For a pure tone of amplitude A the magnitude is about A times rate over 2, so the
            // level is about A/2; an amplitude of 2000 gives about 1000, above the 500 the tests
            // require.
            levels[t] = Math.hypot(re, im) / rate;
        }
        return levels;
    }
}
