/*
 * Audio track encoder whose dedicated thread reads 16-bit mono PCM from the microphone. Each chunk
 * goes into the AAC codec through the shared encode path, and the drain thread is then woken. On
 * stop, this thread is joined before end of stream is queued, so no PCM follows it.
 */
package tv.soldevik.solo.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC track recorded from the microphone (44.1 kHz mono, 16 bit) by its own reading thread.
 */
public class MediaAudioEncoder extends MediaEncoder {

    private static final int SAMPLE_RATE = 44100;
    /**
     * Each read asks for 1024 samples, i.e. 2048 bytes of 16-bit mono, about 23 ms of sound at
     * 44100 Hz.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    private Thread audioThread;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        listener.onPrepared(this);
    }

    @Override
    void startRecording() {
        super.startRecording();
        // Started after the base class's drain thread, with capturing already true, so the read
        // loop runs at once.
        audioThread = new Thread(readLoop, "AudioRecord");
        audioThread.start();
    }

    @Override
    protected void signalEndOfInputStream() {
        // The reading thread ends on the stop request; only then is end of stream queued.
        try {
            audioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.signalEndOfInputStream();
    }

    private final Runnable readLoop = new Runnable() {
        @Override
        public void run() {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, SAMPLES_PER_FRAME * 2 * 25));
            ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
            try {
                audioRecord.startRecording();
                // Ends when stopRecording sets requestStop or release clears capturing; both are
                // volatile, so the change is seen on this thread.
                while (capturing && !requestStop) {
                    buffer.clear();
                    int read = audioRecord.read(buffer, SAMPLES_PER_FRAME * 2);
                    if (read > 0) {
                        buffer.limit(read);
                        // Each chunk is stamped with the time it is queued, not the time it was
                        // captured.
                        encode(buffer, getPtsUs());
                        frameAvailableSoon();
                    }
                }
                audioRecord.stop();
            } finally {
                // Released even when starting or reading throws.
                audioRecord.release();
            }
        }
    };
}
