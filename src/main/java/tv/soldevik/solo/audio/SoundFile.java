package tv.soldevik.solo.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Decodes the first audio track into 16-bit PCM and keeps one gain value per frame of 1024 samples
 * per channel.
 */
public class SoundFile {

    /**
     * Factory method for SoundFile
     *
     * @param filename full file path
     */
    public static SoundFile create(String filename, ProgressListener listener)
        throws IOException, InvalidInputException {
        // First check if it exists
        File f = new File(filename);
        if (!f.exists()) {
            throw new FileNotFoundException(filename);
        }
        // The name is lower-cased first, so "Song.MP3" yields "mp3". A name with no dot returns
        // null rather than throwing.
        String[] components = f.getName().toLowerCase().split("\\.");
        if (components.length < 2) {
            return null;
        }
        // Only the last part counts, so "a.b.ogg" is accepted as "ogg".
        boolean isSupportedFile = Arrays.asList(getSupportedExtensions()).contains(components[components.length - 1]);

        if (!isSupportedFile) {
            return null;
        }
        // Callers must handle null for unsupported names. Decoding runs here, before the instance
        // is returned.
        SoundFile soundFile = new SoundFile();
        soundFile.setProgressListener(listener);
        soundFile.decodeAudio(f);
        return soundFile;
    }

    public static String[] getSupportedExtensions() {
        return new String[]{
            "mp3",
            "wav",
            "3gpp",
            "3gp",
            "amr",
            "aac",
            "m4a",
            "ogg"};
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getTotalFrames() {
        return totalFrames;
    }

    public int getSamplesPerFrame() {
        // At 44100 Hz this gives about 43 gains per second.
        return 1024;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    private ProgressListener progressListener = null;
    private File inputFile = null;
    private int lastPosition = 0;
    /**
     * Starts empty so that the first computeGains call has nothing to carry over.
     */
    private int[] frameGains = new int[0];
    // Member variables representing frame data
    private int sampleRate;
    private int channels;
    private int totalFrames;
    private int fileSize;
    private int frameCount;
    private ByteBuffer decodedBytes;
    private ShortBuffer decodedShorts;

    private SoundFile() {
    }

    private void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    // Decodes the first audio track of the input file into decodedBytes with MediaCodec,
    // updating the frame gains and notifying the progress listener along the way.
    private void decodeAudio(File inputFile)
        throws IOException, InvalidInputException {
        MediaExtractor extractor = new MediaExtractor();
        MediaFormat format = null;
        int i;

        this.inputFile = inputFile;
        fileSize = (int) this.inputFile.length();

        extractor.setDataSource(this.inputFile.getPath());

        int numTracks = extractor.getTrackCount();
        // Find the first audio track
        for (i = 0; i < numTracks; i++) {
            format = extractor.getTrackFormat(i);
            // Only the first track with an audio MIME type is decoded; all other tracks are
            // ignored.
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                break;
            }
        }
        // i reaches numTracks only when the loop found no audio track.
        if (i == numTracks) {
            extractor.release();
            throw new InvalidInputException("No audio track found in " + inputFile);
        }
        // Duration is in microseconds. For example, 3,000,000 µs at 44100 Hz gives an expected
        // 132300 samples per channel; reaching that count also ends the decode loop.
        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Expected total number of samples per channel.
        int expectedNumSamples =
            (int) ((format.getLong(MediaFormat.KEY_DURATION) / 1000000.f) * sampleRate + 0.5f);

        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));

        codec.configure(format, null, null, 0);
        codec.start();

        int decodedSamplesSize = 0;  // size of the output buffer containing decoded samples.
        byte[] decodedSamples = null;
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int tot_size_read = 0;
        boolean doneReading = false;

        // Set the size of the decoded samples buffer to 1MB (~6sec of a stereo stream at 44.1kHz).
        // For longer streams, the buffer size will be increased later on, calculating a rough
        // estimate of the total size needed to store all the samples in order to resize the buffer
        // only once.
        decodedBytes = ByteBuffer.allocate(1 << 20);

        Boolean firstSampleData = true;
        // Times are in microseconds. With the 5e7 threshold below, the first report comes once
        // presentation time passes 30 s, and later reports come every 50 s.
        long lastPresentationTime = -20 * 1000 * 1000;

        do {
            // The timeout is 100 µs. A negative index means no input buffer is free, so this pass
            // only drains output.
            int inputBufIndex = codec.dequeueInputBuffer(100);
            // The time is read before readSampleData and advance so that it belongs to the sample
            // being queued.
            long presentationTime = extractor.getSampleTime();
            if (!doneReading && inputBufIndex >= 0) {
                int sample_size = extractor.readSampleData(inputBuffers[inputBufIndex], 0);

                if (firstSampleData
                    && format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm")
                    && sample_size == 2) {
                    // The first two bytes of an AAC stream hold stream info rather than
                    // music data, so they are skipped instead of being passed to the codec.
                    extractor.advance();
                    // Skipped bytes still count toward tot_size_read, which feeds the growth
                    // estimate.
                    tot_size_read += sample_size;
                } else if (sample_size < 0) {
                    // All samples have been read.
                    sample_size = 0;
                    // End of stream is queued exactly once; doneReading blocks any further input.
                    codec.queueInputBuffer(
                        inputBufIndex, 0, sample_size, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    doneReading = true;
                } else {
                    codec.queueInputBuffer(inputBufIndex, 0, sample_size, presentationTime, 0);
                    extractor.advance();
                    tot_size_read += sample_size;
                }

                // Only the very first sample read can take the skip branch.
                firstSampleData = false;
            }
            // On cancel, the extractor and codec are released and no final report is made.
            if (progressListener != null && progressListener.isCancelled()) {
                extractor.release();
                codec.stop();
                codec.release();
                return;
            }
            // Get decoded stream from the decoder output buffers.
            int outputBufIndex = codec.dequeueOutputBuffer(info, 100);
            if (outputBufIndex >= 0 && info.size > 0) {
                // The scratch array only grows and is reused across outputs.
                if (decodedSamplesSize < info.size) {
                    decodedSamplesSize = info.size;
                    decodedSamples = new byte[decodedSamplesSize];
                }
                outputBuffers[outputBufIndex].get(decodedSamples, 0, info.size);
                // This resets position and limit before the buffer goes back to the codec.
                outputBuffers[outputBufIndex].clear();

                if (decodedBytes.remaining() < info.size) {
                    // Getting a rough estimate of the total size, allocate 20% more, and
                    // make sure to allocate at least 5MB more than the initial size.
                    int position = decodedBytes.position();
                    // Scales decoded bytes by file size over bytes read, plus 20%. Example: 4 MB
                    // decoded from 2 MB read of a 10 MB file gives 4 × 5 × 1.2 = 24 MB.
                    int newSize = (int) ((position * (1.0 * fileSize / tot_size_read)) * 1.2);
                    // The buffer always grows by at least this chunk plus 5 MB.
                    if (newSize - position < info.size + 5 * (1 << 20)) {
                        newSize = position + info.size + 5 * (1 << 20);
                    }
                    ByteBuffer newDecodedBytes = null;
                    // Try to allocate memory, retrying a few times if we are OOM.
                    int retry = 10;
                    while (retry > 0) {
                        try {
                            newDecodedBytes = ByteBuffer.allocate(newSize);
                            break;
                        } catch (OutOfMemoryError oome) {
                            retry--;
                        }
                    }
                    if (retry == 0) {
                        // Failed to allocate memory... Stop reading more data and finalize the
                        // instance with the data decoded so far.
                        break;
                    }
                    // rewind leaves the limit at the old capacity, so the whole old buffer is
                    // copied. The position is then set back to the end of the written data.
                    decodedBytes.rewind();
                    newDecodedBytes.put(decodedBytes);
                    decodedBytes = newDecodedBytes;
                    decodedBytes.position(position);
                }
                decodedBytes.put(decodedSamples, 0, info.size);
                // The buffer is returned to the codec only after its bytes have been copied out.
                codec.releaseOutputBuffer(outputBufIndex, false);
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // On older APIs the codec may swap its output array; stale indices would address
                // the wrong buffers.
                outputBuffers = codec.getOutputBuffers();
            } else if (outputBufIndex >= 0) {
                // An empty buffer carries no samples but must still go back to the codec.
                codec.releaseOutputBuffer(outputBufIndex, false);
            }

            // Report progress depending on the presentation time elapsed since the last report.
            if (progressListener != null
                && ((float) presentationTime - lastPresentationTime > 5e7f)) {
                lastPresentationTime = presentationTime;

                // Gains are brought up to date before each report, so the listener sees current
                // frameGains.
                computeGains();

                if (progressListener.isCancelled()) {
                    extractor.release();
                    codec.stop();
                    codec.release();
                    return;
                }
                progressListener.reportProgress(this);
            }
        } while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
            && decodedBytes.position() / (2 * channels) < expectedNumSamples);
        // This final pass covers all bytes decoded, including those after a failed allocation.
        computeGains();
        extractor.release();
        codec.stop();
        codec.release();

        // Both buffers are rewound so that readers start at the first sample.
        decodedBytes.rewind();
        decodedShorts.rewind();
        if (progressListener != null) {
            progressListener.reportProgress(this);
        }
    }

    /**
     * Works incrementally: only bytes written after lastPosition are turned into new gains, and
     * earlier gains of whole frames are copied over unchanged.
     */
    private void computeGains() {

        int savedPos = decodedBytes.position();
        // Counts samples per channel at 2 bytes each; for example, 4096 bytes of stereo gives
        // 1024.
        frameCount = decodedBytes.position() / (2 * channels);
        decodedBytes.position(lastPosition);

        // The order must be set before asShortBuffer, because the view takes the byte order at
        // creation.
        decodedBytes.order(ByteOrder.LITTLE_ENDIAN);
        // The view starts at lastPosition, so only new samples are read.
        decodedShorts = decodedBytes.asShortBuffer();
        // Determine how many frames gains are needed to represent the sound.
        int numFrames = frameCount / getSamplesPerFrame();
        if (frameCount % getSamplesPerFrame() != 0) {
            numFrames++;
        }
        // Only whole frames are kept; a partial last frame is computed again from its start.
        int[] keptGains = new int[lastPosition / (2 * channels * getSamplesPerFrame())];
        System.arraycopy(frameGains, 0, keptGains, 0, keptGains.length);
        int[] newGains = new int[numFrames - keptGains.length];

        // The gain of each new frame is the square root of the peak channel-averaged
        // sample magnitude over the frame.
        for (int i = keptGains.length; i < numFrames; i++) {
            int gain = -1;
            for (int j = 0; j < getSamplesPerFrame(); j++) {
                int value = 0;
                for (int k = 0; k < channels; k++) {
                    // When the data runs out mid-frame, the missing samples count as zero.
                    if (decodedShorts.remaining() > 0) {
                        value += Math.abs(decodedShorts.get());
                    }
                }
                // Integer average across channels, so channels must be nonzero.
                value /= channels;
                if (gain < value) {
                    gain = value;
                }
            }
            // The peak is at most 32768, which gives a gain of at most 181.
            newGains[i - keptGains.length] = (int) Math.sqrt(gain);
        }

        totalFrames = numFrames;
        frameGains = new int[totalFrames];
        System.arraycopy(keptGains, 0, frameGains, 0, keptGains.length);
        System.arraycopy(newGains, 0, frameGains, keptGains.length, newGains.length);

        decodedBytes.position(savedPos);
        // The next call starts reading at the start of the first frame not yet complete.
        lastPosition = savedPos - savedPos % (2 * channels * getSamplesPerFrame());

    }


    @Override
    public String toString() {
        return "SoundFile{" +
            "mInputFile=" + inputFile.getAbsolutePath() +
            "} " + frameGains.length;
    }

    /**
     * Progress listener interface.
     */
    public interface ProgressListener {
        /**
         * Called periodically while decoding, and once more when decoding has finished.
         */
        public void reportProgress(SoundFile soundFile);

        /**
         * Return true to stop decoding.
         */
        public boolean isCancelled();
    }

    /**
     * A non-static inner class, so each instance holds a reference to a SoundFile and can only be
     * created from inside an instance.
     */
    public class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }


}
