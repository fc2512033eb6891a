/*
 * Writes three masks as a stream, each as a four-byte big-endian length from
 * DataOutputStream.writeInt followed by its bytes. Feeds that stream to the helper in unevenly
 * sized chunks and checks that FrameAvailableListener returns each mask whole, numbered from 0, in
 * order.
 */
package tv.soldevik.solo.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import tv.soldevik.solo.model.CompressedMaskModel;

public class MaskDecompilerHelperTest {

    @Test
    public void splitsAStreamFedInOddSizedChunksIntoFramesInOrder() throws Exception {
        // The 5000-byte middle mask is larger than any chunk, so it must be joined across many
        // addData calls.
        byte[][] masks = {{1, 2, 3}, new byte[5000], {9}};
        new Random(1).nextBytes(masks[1]);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(stream);
        for (byte[] mask : masks) {
            data.writeInt(mask.length);
            data.write(mask);
        }
        final List<Integer> frameNums = new ArrayList<>();
        final List<byte[]> received = new ArrayList<>();
        MaskDecompilerHelper decompiler = new MaskDecompilerHelper(new MaskDecompilerHelper.FrameAvailableListener() {
            @Override
            public void onFrameAvailable(int frameNum, CompressedMaskModel model) {
                frameNums.add(frameNum);
                received.add(model.getCompressedBytes());
            }
        });
        byte[] bytes = stream.toByteArray();
        // Chunk sizes cycle through this list; sizes 1 and 2 split a length prefix across calls.
        int[] chunks = {1, 2, 5, 4093, 3};
        for (int pos = 0, i = 0; pos < bytes.length; i++) {
            // The last chunk is clipped to the bytes that remain.
            int len = Math.min(chunks[i % chunks.length], bytes.length - pos);
            decompiler.addData(bytes, pos, len);
            pos += len;
        }
        // finish comes after the last addData; all three frames are checked only after it.
        decompiler.finish();

        assertEquals(3, frameNums.size());
        for (int i = 0; i < masks.length; i++) {
            assertEquals(i, (int) frameNums.get(i));
            assertArrayEquals(masks[i], received.get(i));
        }
    }
}
