/*
 * Robolectric tests of SoundViewFragment and SoundFile, hosting the fragment in a bare
 * FragmentActivity with the test itself as its interaction listener. Every callback appends a
 * short string to calls, so tests assert on which events fired, how often and in what order. load
 * waits until a load reports success and then runs 600 ms of looper time so the waveform can be
 * dragged. TimedExtractor advances the sample time on each read so SoundFile reports progress
 * while it decodes PCM frames of known amplitude.
 */
package tv.soldevik.solo.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.audio.SoundFile;
import tv.soldevik.solo.view.WaveformView;

/**
 * The sound editor over a 4 s mp3 tone and a 2 s video, hosted as the editor hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundViewFragmentTest implements SoundViewFragment.SoundViewInteractionListener {
    /**
     * Filled by the listener callbacks below; checked with contains or frequency, and cleared when
     * a test wants only later events.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void loadsTheFileAndReportsExcerptMixAndRemove() throws Exception {
        String path = TestMedia.mp3("song.mp3", 4);
        // The duration in ms is kept to check the waveform's pixel count.
        int durationMs = TestMedia.playable(path);
        SoundViewFragment fragment = load(path);
        assertTrue(calls.toString(), calls.contains("loaded") && calls.contains("mix false"));
        // The excerpt is in milliseconds before the first scroll ...
        assertEquals(0, fragment.getStartPos());
        // Before any scroll the excerpt spans 0 to 2000 ms, the 2 s video length passed to
        // newInstance.
        assertEquals(2000, fragment.getEndPos());

        // ... and after each drag, also when the new offset in pixels equals the old start in ms.
        WaveformView waveform = (WaveformView) fragment.getView().findViewById(R.id.wvSoundVisualization);
        int width = waveform.getMeasuredWidth();
        // One view width covers 2 s, so the pixel count is width times duration over 2000: a 1080
        // px view and 4000 ms give 2160, within 10 px.
        assertEquals(width * durationMs / 2000, waveform.getPixelCount(), 10);
        // A 50 px drag left moves the start by 50 * 2000 / width ms; with a 1000 px view that is
        // 100 ms.
        drag(waveform, width - 10, width - 60);
        int start = fragment.getStartPos();
        assertEquals(50 * 2000.0 / width, start, 20);
        assertTrue(calls.toString(), calls.contains("drag ended") && calls.contains("seek"));
        // The offset goes from 50 px to 50 + (start - 50) = start px, so the new start in ms is
        // start * 2000 / width.
        drag(waveform, width - 10, width - 10 - (start - 50));
        assertEquals(start * 2000.0 / width, fragment.getStartPos(), 20);
        // The end stays 2000 ms after the start.
        assertEquals(fragment.getStartPos() + 2000, fragment.getEndPos(), 1);
        fragment.playAudio(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Playback begins at the excerpt's start.
        assertEquals(fragment.getStartPos(), fragment.getCurrentPlayPosition());
        fragment.pauseAudio();

        TextView mix = (TextView) fragment.getView().findViewById(R.id.tvAudioMix);
        mix.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("mix true"));
        // After the toggle the label shows the mix-off text.
        assertEquals(fragment.getString(R.string.audio_mix_off), mix.getText().toString());

        calls.clear();
        fragment.getView().findViewById(R.id.tvRemoveSound).performClick();
        // Remove reports removal and then mix true, in that order.
        assertEquals("[removed, mix true]", calls.toString());
    }

    /**
     * 100 frames of 1024 samples, loud and quiet by turns, decoded with progress reports (which
     * come while a frame is partly decoded) and without a listener: one gain per frame either way.
     */
    @Test
    @Config(shadows = TimedExtractor.class)
    public void soundFileGainsFollowTheFramesWithOrWithoutListener() throws Exception {
        String path = TestMedia.path("tones.wav");
        new File(path).createNewFile();
        // 100 frames of 1024 mono 16-bit samples, two bytes each, low byte first.
        byte[] pcm = new byte[100 * 1024 * 2];
        int[] expected = new int[100];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Even frames hold 10000 and odd frames 100, so the expected gains are their integer
            // square roots, 100 and 10.
            int frame = i / 1024, value = frame % 2 == 0 ? 10000 : 100;
            expected[frame] = (int) Math.sqrt(value);
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        // Duration in microseconds of 102400 samples at 44100 Hz, about 2.32 s.
        format.setLong(MediaFormat.KEY_DURATION, 102400 * 1000000L / 44100);
        // The shadow extractor serves these bytes as the file's only track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        final int[] reports = new int[1];
        SoundFile withReports = SoundFile.create(path, new SoundFile.ProgressListener() {
            public void reportProgress(SoundFile soundFile) {
                reports[0]++;
            }

            public boolean isCancelled() {
                return false;
            }
        });
        // More than three reports, since each read moves the sample time on by a second.
        assertTrue(reports[0] > 3);
        assertArrayEquals(expected, withReports.getFrameGains());
        // Decoding with no listener gives the same gains.
        assertArrayEquals(expected, SoundFile.create(path, null).getFrameGains());
    }

    /** The extractor's sample time goes on by a second at each read, so the decoder reports progress. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        private long time;

        @Implementation
        protected long getSampleTime() {
            // Adds one second and returns the new total, so the first call gives 1000000 µs.
            return time += 1000000;
        }
    }

    /** A load still running gives no result once another file is loaded or the editor closes. */
    @Test
    public void aRunningLoadEndsWithoutAResultOnTheNextLoadAndOnDestroy() throws Exception {
        String longSong = TestMedia.mp3("long.mp3", 40);
        TestMedia.playable(longSong);
        String song = TestMedia.mp3("song.mp3", 4);
        TestMedia.playable(song);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A 40 s song takes long enough to load that the second load starts while it runs.
        SoundViewFragment fragment = SoundViewFragment.newInstance(longSong, false, 2f);
        fragment.setInteractionListener(this);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.loadFromFile(song);
        // The first file's result, had its loader gone on, would come within these 3 s.
        for (int i = 0; i < 300 && Collections.frequency(calls, "loaded") < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the 4 s song's result arrived.
        assertEquals(calls.toString(), 1, Collections.frequency(calls, "loaded"));

        fragment.loadFromFile(longSong);
        // Removing the fragment right after the long load starts must drop that result as well.
        host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls.toString(), 1, Collections.frequency(calls, "loaded"));
    }

    /** A slow drag (no fling) from x0 to x1. */
    private static void drag(WaveformView waveform, int x0, int x1) {
        // All three events share downTime t; the move comes 5 s after the down, far too slow to
        // fling.
        long t = SystemClock.uptimeMillis();
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 10, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_MOVE, x1, 10, 0));
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t + 10000, MotionEvent.ACTION_UP, x1, 10, 0));
    }

    @Override
    public void onLoadResult(boolean failed, String message) {
        // A failure keeps its message so the assertion text shows why.
        calls.add(failed ? "failed " + message : "loaded");
    }

    @Override
    public void onSeekRequested(boolean renewOffset) {
        calls.add("seek");
    }

    @Override
    public void onMixChanged(boolean mixAudio) {
        calls.add("mix " + mixAudio);
    }

    @Override
    public void onChangeSoundRequested() {
        calls.add("change");
    }

    @Override
    public void onRemoveSoundRequested() {
        calls.add("removed");
    }

    @Override
    public void onFragmentResumed() {
        calls.add("resumed");
    }

    @Override
    public void onDragEnded() {
        calls.add("drag ended");
    }

    /** The sound editor over the file (made playable) and a 2 s video, once the waveform is drawn. */
    private SoundViewFragment load(String path) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SoundViewFragment fragment = SoundViewFragment.newInstance(path, false, 2f);
        fragment.setInteractionListener(this);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Waits for the loader's result, then runs 600 ms of looper time so work posted after
        // loading settles.
        TestMedia.idleUntil(0, new TestMedia.Condition() {
            public boolean holds() {
                return calls.contains("loaded");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return fragment;
    }

    private WaveformView loadWaveform(String path) throws Exception {
        // The file is made playable before the fragment loads it.
        TestMedia.playable(path);
        return (WaveformView) load(path).getView().findViewById(R.id.wvSoundVisualization);
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aTapThatDriftsAFewPixelsIsNoDragOnADenseScreen() throws Exception {
        WaveformView waveform = loadWaveform(TestMedia.mp3("song.mp3", 4));
        calls.clear();
        long t = SystemClock.uptimeMillis();
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // A 10 px drift over 1 s between down and up.
        waveform.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 110, 10, 0));
        // On an xxhdpi screen the drift counts as no drag: the touch ends without a seek.
        assertTrue(calls.toString(), calls.contains("drag ended") && !calls.contains("seek"));
    }

    @Test
    public void silenceIsDrawnFlat() throws Exception {
        WaveformView waveform = loadWaveform(TestMedia.mp3("silence.mp3", 4, 0));
        // Reads the private normalizedHeights array by reflection; every height for the silent
        // file must be zero.
        for (double height : (double[]) ReflectionHelpers.getField(waveform, "normalizedHeights")) {
            assertEquals(0, height, 0);
        }
    }
}
