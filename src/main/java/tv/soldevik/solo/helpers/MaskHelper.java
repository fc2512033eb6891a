/*
 * A single static method wrapping OpenCV decoding and optional thresholding; it keeps no state.
 */
package tv.soldevik.solo.helpers;

import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.Mat;

/**
 * Decodes one frame's person mask as the server sends it: an 8-bit grey PNG.
 */
public class MaskHelper {

    /**
     * Returns a one-channel CV_8UC1 Mat; binary maps every value to 0 or 255 (threshold 127).
     */
    public static Mat decompressMask(byte[] compressedBytes, boolean binary) {
        // IMREAD_GRAYSCALE gives one channel even if the PNG is in colour.
        Mat mask = opencv_imgcodecs.imdecode(new Mat(compressedBytes), opencv_imgcodecs.IMREAD_GRAYSCALE);
        if (binary) {
            // Works in place: 128 becomes 255 and 127 becomes 0.
            opencv_imgproc.threshold(mask, mask, 127, 255, opencv_imgproc.THRESH_BINARY);
        }
        return mask;
    }
}
