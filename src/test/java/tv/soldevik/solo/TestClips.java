package tv.soldevik.solo;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;

/** Media made in the tests: a dark 64x48 clip with a light 24x24 square in its middle. */
public class TestClips {

    public static File writeClip(File file, int frames) throws Exception {
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 48);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setFrameRate(10);
        recorder.start();
        Frame frame = new Frame(64, 48, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64 * 3; x++) {
                boolean square = y >= 12 && y < 36 && x / 3 >= 20 && x / 3 < 44;
                pixels.put(y * frame.imageStride + x, (byte) (square ? 220 : 20));
            }
        }
        for (int i = 0; i < frames; i++) {
            recorder.record(frame);
        }
        recorder.stop();
        recorder.release();
        return file;
    }
}
