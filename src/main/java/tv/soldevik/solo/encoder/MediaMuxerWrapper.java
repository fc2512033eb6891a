/*
 * Owner of the MediaMuxer for one mp4 recording, shared by its encoders across their threads.
 * Encoders register as they are constructed, so all must exist before the first track is added.
 * The synchronized methods count added tracks and stopped encoders to decide when the muxer starts
 * and when it is stopped and released.
 */
package tv.soldevik.solo.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tracks of its encoders into one mp4. The muxer starts once every encoder has added
 * its track and is finished when every encoder has stopped; then each encoder's listener gets
 * onRecordingFinished on the main thread.
 */
public class MediaMuxerWrapper {

    private static final String TAG = "MediaMuxerWrapper";

    private final MediaMuxer mediaMuxer;
    private final List<MediaEncoder> encoders = new ArrayList<MediaEncoder>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int trackCount;
    private int stoppedCount;
    /**
     * True only between muxer start and stop; samples arriving outside that window are dropped.
     */
    private boolean started;

    public MediaMuxerWrapper(String outputPath) throws IOException {
        mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : encoders) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : encoders) {
            encoder.stopRecording();
        }
    }

    synchronized int addTrack(MediaFormat format) {
        int track = mediaMuxer.addTrack(format);
        // Starts on the last track. With two encoders, the first call returns its track and leaves
        // the muxer waiting; the second starts it and wakes awaitStart.
        if (++trackCount == encoders.size()) {
            mediaMuxer.start();
            started = true;
            notifyAll();
        }
        return track;
    }

    synchronized void awaitStart(MediaEncoder encoder) {
        while (!started && !encoder.requestStop) {
            try {
                // Wakes at least every 100 ms to notice the encoder's stop request, so a stop
                // before every track exists does not hang the drain thread.
                wait(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            mediaMuxer.writeSampleData(track, data, info);
        }
    }

    synchronized void encoderStopped() {
        if (++stoppedCount < encoders.size()) {
            return;
        }
        if (started) {
            try {
                mediaMuxer.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop", e);
            }
            started = false;
        }
        // Released even when it never started, for example when an encoder stopped before all
        // tracks were added.
        mediaMuxer.release();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MediaEncoder encoder : encoders) {
                    encoder.listener.onRecordingFinished(encoder);
                }
            }
        });
    }
}
