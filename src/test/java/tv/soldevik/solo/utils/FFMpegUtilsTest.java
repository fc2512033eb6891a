/*
 * Exercises each FFMpegUtils operation on small clips, MP3s and a photo generated through
 * TestMedia, then checks the output's audio stream, frame count, key frames, size and duration.
 * Every call receives a fresh Result. The test then reads that Result either through probe(out),
 * for the properties of the written file, or through await(), when only the success path or
 * failure matters. Durations are checked within 60 to 150 ms either way, while frame counts,
 * key-frame positions and sizes must match exactly.
 */
package tv.soldevik.solo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.TestMedia.Probe;
import tv.soldevik.solo.TestMedia.Result;

@RunWith(RobolectricTestRunner.class)
public class FFMpegUtilsTest {
    /**
     * Robolectric's application context, which every FFMpegUtils call takes as its first argument.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void trimAudioCutsTheWindow() throws Exception {
        String music = TestMedia.mp3("music.mp3", 3);
        String out = TestMedia.path("trimmedAudio.mp3");
        Result result = new Result();
        // The test expects a 1000 ms file, so the second time is read as the window's length from
        // 500 ms and not as its end, which would give 500 ms.
        FFMpegUtils.trimAudio(context, music, Utils.formatTime(500), Utils.formatTime(1000), out, result);
        Probe probe = result.probe(out);
        assertTrue(probe.audio);
        assertEquals(1000, probe.durationMs, 60);
    }

    @Test
    public void extractAudioKeepsOnlyTheSound() throws Exception {
        String clip = TestMedia.clip("with_sound.mp4", 64, 64, 20, true);
        String out = TestMedia.path("AudioTrack.aac");
        Probe probe = extract(clip, out).probe(out);
        assertTrue(probe.audio);
        // No video frames at all shows that the picture stream was dropped, not merely kept
        // alongside the sound.
        assertEquals(0, probe.frames);
        // 20 frames giving 2000 ms means 100 ms a frame, the same rate that the concat test's 30
        // frames and 3000 ms imply.
        assertEquals(2000, probe.durationMs, 150);
    }

    @Test
    public void extractAudioOfASilentClipFails() throws Exception {
        String clip = TestMedia.clip("silent.mp4", 64, 64, 10, false);
        Result result = extract(clip, TestMedia.path("none.aac"));
        // A clip made without sound has nothing to extract, so the Result must hold a failure and
        // no success path.
        assertNull(result.success);
        assertNotNull(result.failure);
    }

    @Test
    public void mergeAudioMixesTwoTracksToTheFirstLength() throws Exception {
        String clip = TestMedia.clip("voice.mp4", 64, 64, 20, true);
        // The extraction's success value is the output path, and that path feeds the mix as its
        // first input.
        String voice = extract(clip, TestMedia.path("voice.aac")).success;
        String music = TestMedia.mp3("song.mp3", 3);
        String out = TestMedia.path("mixed_audio.aac");
        Result result = new Result();
        FFMpegUtils.mergeAudio(context, voice, music, out, result);
        Probe probe = result.probe(out);
        assertTrue(probe.audio);
        // The mix must last as long as the 2000 ms voice, the first input, whatever the song's
        // length.
        assertEquals(2000, probe.durationMs, 150);
    }

    @Test
    public void addAudioToVideoKeepsEveryFrame() throws Exception {
        String clip = TestMedia.clip("mute.mp4", 64, 64, 20, false);
        String music = TestMedia.mp3("long.mp3", 3);
        String out = TestMedia.path("filtered_video_with_audio.mp4");
        Result result = new Result();
        FFMpegUtils.addAudioToVideo(context, clip, music, out, result);
        Probe probe = result.probe(out);
        assertTrue(probe.audio);
        // All 20 frames remain and the duration stays the clip's 2000 ms, so the output follows
        // the video's length and not the music's.
        assertEquals(20, probe.frames);
        assertEquals(2000, probe.durationMs, 150);
    }

    @Test
    public void setKeyFrameIntervalPutsAKeyFrameEveryTenFrames() throws Exception {
        String clip = TestMedia.clip("share.mp4", 64, 64, 30, true);
        String out = TestMedia.path("filtered_video_forced_keyframes.mp4");
        Result result = new Result();
        FFMpegUtils.setKeyFrameInterval(context, clip, out, 10, result);
        Probe probe = result.probe(out);
        assertEquals(30, probe.frames);
        // With an interval of 10 over 30 frames, the key frames fall at indices 0, 10 and 20, and
        // the clip's audio must be carried over as well.
        assertEquals(Arrays.asList(0, 10, 20), probe.keyFrames);
        assertTrue(probe.audio);
    }

    @Test
    public void concatVideoFilesJoinsAllFrames() throws Exception {
        String first = TestMedia.clip("part0.mp4", 64, 64, 10, true);
        String second = TestMedia.clip("part1.mp4", 64, 64, 20, true);
        String out = TestMedia.path("concatenated.mp4");
        Result result = new Result();
        // Parts of 10 and 20 frames add up to 30 frames, which at 100 ms a frame comes to 3000 ms.
        FFMpegUtils.concatVideoFiles(context, Arrays.asList(first, second), out, result);
        Probe probe = result.probe(out);
        assertEquals(30, probe.frames);
        assertEquals(3000, probe.durationMs, 150);
    }

    @Test
    public void convertImageToVideoMakesASecondOfThePhoto() throws Exception {
        String photo = TestMedia.path("photo.jpg");
        // An OpenCV Mat is rows by columns, so 48 rows by 64 columns writes a photo 64 wide and 48
        // high, and the Scalar gives its channels in OpenCV's BGR order.
        assertTrue(opencv_imgcodecs.imwrite(photo, new Mat(48, 64, org.bytedeco.opencv.global.opencv_core.CV_8UC3,
                new Scalar(40, 120, 200, 0))));
        String out = TestMedia.path("photo.mp4");
        Result result = new Result();
        FFMpegUtils.convertImageToVideo(context, photo, out, result);
        Probe probe = result.probe(out);
        // The still photo must become 30 frames at its own 64×48 size, with no audio stream.
        assertEquals(30, probe.frames);
        assertEquals(64, probe.width);
        assertEquals(48, probe.height);
        assertFalse(probe.audio);
    }

    /**
     * Runs extractAudio and blocks in await until the Result is set, then returns it so that the
     * caller can read success or failure, or probe the file.
     */
    private Result extract(String video, String out) throws InterruptedException {
        Result result = new Result();
        FFMpegUtils.extractAudio(context, video, out, result);
        return result.await();
    }
}
