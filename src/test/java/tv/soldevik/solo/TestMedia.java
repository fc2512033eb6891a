package tv.soldevik.solo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import tv.soldevik.solo.listeners.FFMpegSimpleListener;

/**
 * Small media made by the tests themselves, a probe that decodes it back, and a wait for
 * main-thread callbacks.
 */
public class TestMedia {

    public static String path(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
    }

    /**
     * An H.264 mp4 at 10 fps whose frame i is grey level 20 * i (mod 260); with audio a 440 Hz
     * AAC tone as long as the video.
     */
    public static String clip(String name, int width, int height, int frames, boolean audio) throws Exception {
        String path = path(name);
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, width, height, audio ? 1 : 0);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setFrameRate(10);
        if (audio) {
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(44100);
        }
        recorder.start();
        Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int i = 0; i < frames; i++) {
            for (int p = 0; p < pixels.capacity(); p++) {
                pixels.put(p, (byte) (i * 20 % 260));
            }
            recorder.record(frame);
        }
        if (audio) {
            recorder.recordSamples(44100, 1, tone(frames * 4410));
        }
        recorder.stop();
        recorder.release();
        return path;
    }

    /**
     * An mp3 tone, as picked music would be.
     */
    public static String mp3(String name, double seconds) throws Exception {
        String path = path(name);
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, 1);
        recorder.setFormat("mp3");
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_MP3);
        recorder.setSampleRate(44100);
        recorder.start();
        recorder.recordSamples(44100, 1, tone((int) (seconds * 44100)));
        recorder.stop();
        recorder.release();
        return path;
    }

    private static ShortBuffer tone(int samples) {
        ShortBuffer buffer = ShortBuffer.allocate(samples);
        for (int i = 0; i < samples; i++) {
            buffer.put((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Runs the main looper until the callback came (60 s at most).
     */
    public static void idleUntil(boolean[] done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback in time", done[0]);
    }

    public static class Result implements FFMpegSimpleListener {
        public final boolean[] done = new boolean[1];
        public String success;
        public String failure;

        @Override
        public void onSuccess(String path) {
            success = path;
            done[0] = true;
        }

        @Override
        public void onFailure(String message) {
            failure = message;
            done[0] = true;
        }

        public Result await() throws InterruptedException {
            idleUntil(done);
            return this;
        }
    }

    /**
     * What a decoder reads back from a file.
     */
    public static class Probe {
        public int frames;
        public final List<Integer> keyFrames = new ArrayList<>();
        public int width;
        public int height;
        public boolean audio;
        public long durationMs;
        public double fps;

        public Probe(String path) throws Exception {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
            grabber.start();
            for (Frame frame = grabber.grabImage(); frame != null; frame = grabber.grabImage()) {
                if (frame.keyFrame) {
                    keyFrames.add(frames);
                }
                frames++;
            }
            width = grabber.getImageWidth();
            height = grabber.getImageHeight();
            audio = grabber.getAudioChannels() > 0;
            durationMs = grabber.getLengthInTime() / 1000;
            fps = grabber.getFrameRate();
            grabber.release();
        }
    }
}
