/*
 * Encodes an 8x6 greyscale PNG whose three left columns are 255 and the rest 0, and passes it to
 * MaskHelper.decompressMask with true. Checks that the OpenCV Mat returned is one-channel 8-bit, 8
 * columns by 6 rows, and equal to the image pixel by pixel.
 */
package tv.soldevik.solo.helpers;

import static org.junit.Assert.assertEquals;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MaskHelperTest {

    @Test
    public void greyPngMaskDecodesToZeroAndFull() throws Exception {
        BufferedImage png = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 8; x++) {
                // Band 0 is the only band of a TYPE_BYTE_GRAY image.
                png.getRaster().setSample(x, y, 0, x < 3 ? 255 : 0);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(png, "png", bytes);

        Mat mask = MaskHelper.decompressMask(bytes.toByteArray(), true);

        assertEquals(opencv_core.CV_8UC1, mask.type());
        assertEquals(8, mask.cols());
        assertEquals(6, mask.rows());
        // UByteIndexer reads unsigned bytes, so 255 comes back as 255 rather than -1; it is
        // indexed (row, column), hence (y, x).
        UByteIndexer pixels = mask.createIndexer();
        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 8; x++) {
                assertEquals(x < 3 ? 255 : 0, pixels.get(y, x));
            }
        }
    }
}
