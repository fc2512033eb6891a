/*
 * Base for the audio and video track encoders of one recording. Construction registers the encoder
 * with the muxer, which then calls prepare, startRecording and stopRecording in that order.
 * Producers call frameAvailableSoon, which counts a drain request under sync and wakes the
 * encoder's own thread. That thread moves codec output into the muxer. On a stop request it
 * drains, sends end of stream, drains to the end and releases, telling the muxer it stopped.
 */
package tv.soldevik.solo.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec track of a MediaMuxerWrapper recording. Its own thread drains the codec into the
 * muxer whenever frameAvailableSoon is called, and on stop sends end of stream and releases.
 */
public abstract class MediaEncoder implements Runnable {

    private static final String TAG = "MediaEncoder";
    protected static final int TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);

        // Called on the main thread once the muxer has finished the file.
        void onRecordingFinished(MediaEncoder encoder);
    }

    protected final Object sync = new Object();
    protected final MediaMuxerWrapper muxer;
    protected final MediaEncoderListener listener;
    protected MediaCodec mediaCodec;
    protected volatile boolean capturing;
    protected volatile boolean requestStop;
    /**
     * Counts pending wake-ups; each pass of the drain thread consumes one and drains everything
     * the codec has ready.
     */
    private int requestDrain;
    /**
     * Once set, drain waits much longer for output before giving up, so the end of stream buffer
     * can still arrive.
     */
    private boolean endOfStream;
    private int trackIndex;
    /**
     * Time of the last written sample; getPtsUs never returns less, so written times never go
     * backwards.
     */
    private long prevPtsUs;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
    }

    abstract void prepare() throws IOException;

    void startRecording() {
        capturing = true;
        new Thread(this, getClass().getSimpleName()).start();
    }

    void stopRecording() {
        synchronized (sync) {
            requestStop = true;
            sync.notifyAll();
        }
    }

    public boolean frameAvailableSoon() {
        synchronized (sync) {
            // Requests are refused before start and after a stop request; false tells the caller
            // nothing was queued.
            if (!capturing || requestStop) {
                return false;
            }
            requestDrain++;
            sync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            synchronized (sync) {
                while (!requestStop && requestDrain == 0) {
                    try {
                        sync.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (requestDrain > 0) {
                    requestDrain--;
                }
            }
            if (requestStop) {
                drain();
                // Between the two drains: the first empties output already produced, and the
                // second runs until the end of stream flag comes out or the empty polls run out.
                signalEndOfInputStream();
                drain();
                release();
                return;
            }
            drain();
        }
    }

    protected void signalEndOfInputStream() {
        encode(null, getPtsUs());
    }

    /**
     * Queues what buffer has left, in pieces as large as the codec's input buffers; null queues
     * end of stream.
     */
    protected void encode(ByteBuffer buffer, long ptsUs) {
        // An input buffer that is not free within 10 ms is simply tried again; the loop leaves
        // early only if capturing turns false.
        while (capturing) {
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = mediaCodec.getInputBuffer(index);
                input.clear();
                if (buffer == null) {
                    endOfStream = true;
                    mediaCodec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return;
                }
                int size = Math.min(buffer.remaining(), input.remaining());
                // A duplicate is cut to the piece size, so the caller's limit stays unchanged, and
                // the position is advanced by hand. For example, 2048 bytes into 1500-byte inputs
                // are queued as 1500 and 548, both with the same ptsUs.
                ByteBuffer piece = buffer.duplicate();
                piece.limit(piece.position() + size);
                input.put(piece);
                buffer.position(buffer.position() + size);
                mediaCodec.queueInputBuffer(index, 0, size, ptsUs, 0);
                if (!buffer.hasRemaining()) {
                    return;
                }
            }
        }
    }

    protected void setEndOfStream() {
        endOfStream = true;
    }

    /**
     * Writes what the codec has ready. Without end of stream it gives up after a few empty polls.
     */
    protected void drain() {
        int emptyPolls = 0;
        while (capturing) {
            int status = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Each empty poll waits up to 10 ms. Without end of stream, the sixth empty poll
                // returns (about 60 ms); with it, the hundred-and-first (about 1 s).
                if (++emptyPolls > 5 && (!endOfStream || emptyPolls > 100)) {
                    return;
                }
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The first samples wait until every track is added and the muxer runs.
                trackIndex = muxer.addTrack(mediaCodec.getOutputFormat());
                muxer.awaitStart(this);
            } else if (status >= 0) {
                ByteBuffer data = mediaCodec.getOutputBuffer(status);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample; the muxer gets it from the
                    // output format added above.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    bufferInfo.presentationTimeUs = getPtsUs();
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                    prevPtsUs = bufferInfo.presentationTimeUs;
                }
                mediaCodec.releaseOutputBuffer(status, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    protected void release() {
        listener.onStopped(this);
        capturing = false;
        try {
            // The codec may already be in a state where stop throws; that is logged and release
            // still follows.
            mediaCodec.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "release", e);
        }
        mediaCodec.release();
        // Called last, so the muxer finishes the file only after this codec is released.
        muxer.encoderStopped();
    }

    protected long getPtsUs() {
        return Math.max(System.nanoTime() / 1000L, prevPtsUs);
    }
}
