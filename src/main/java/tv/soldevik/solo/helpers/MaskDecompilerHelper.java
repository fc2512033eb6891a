/*
 * addData joins the bytes left from earlier calls with the new chunk, sends every complete record
 * to the listener with a running frame number, and keeps the tail for the next call. The pending
 * bytes and frameNum make up its state, and only finish resets them.
 */
package tv.soldevik.solo.helpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

import tv.soldevik.solo.model.CompressedMaskModel;

/**
 * Splits the segmentation stream into per-frame masks. For each frame in order the stream holds a
 * 4-byte big-endian length, then that frame's mask (a PNG). A record may span several addData calls.
 */
public class MaskDecompilerHelper {

    public interface FrameAvailableListener {
        void onFrameAvailable(int frameNum, CompressedMaskModel model);
    }

    private final FrameAvailableListener listener;
    private byte[] pending = new byte[0];
    private int frameNum;

    public MaskDecompilerHelper(FrameAvailableListener listener) {
        this.listener = listener;
    }

    public void addData(byte[] data, int offset, int length) {
        // The pending bytes plus the new ones; for example 3 leftover bytes and a 10-byte chunk
        // give 13.
        byte[] buffer = Arrays.copyOf(pending, pending.length + length);
        System.arraycopy(data, offset, buffer, pending.length, length);
        int pos = 0;
        // For example, with the bytes 00 00 00 03 a b c 00 00, one 3-byte mask goes out as the
        // next frame, pos becomes 7, and the 2 remaining bytes wait for more data.
        while (buffer.length - pos >= 4) {
            int size = ByteBuffer.wrap(buffer, pos, 4).getInt();
            // Not enough bytes yet for this record's body, so the record is kept, header included,
            // for the next call.
            if (buffer.length - pos - 4 < size) {
                break;
            }
            byte[] mask = Arrays.copyOfRange(buffer, pos + 4, pos + 4 + size);
            // The listener runs synchronously on the thread that called addData; a record of
            // length 0 gives an empty mask.
            listener.onFrameAvailable(frameNum, new CompressedMaskModel(mask));
            frameNum++;
            pos += 4 + size;
        }
        pending = Arrays.copyOfRange(buffer, pos, buffer.length);
    }

    /**
     * Drops an incomplete last record and starts again from frame 0.
     */
    public void finish() {
        pending = new byte[0];
        frameNum = 0;
    }
}
