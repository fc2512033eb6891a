/*
 * Converts an OpenCV IplImage into an Android Bitmap. The source colors are converted into a
 * temporary four-channel 8-bit image, and those bytes are copied into an ARGB_8888 bitmap. The
 * static frame converters are created once, when the class loads.
 */
package tv.soldevik.solo.utils;

import android.graphics.Bitmap;

import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class OpenCVUtils {

    private static OpenCVFrameConverter.ToMat matConverter = new OpenCVFrameConverter.ToMat();
    private static OpenCVFrameConverter.ToIplImage iplImageConverter = new OpenCVFrameConverter.ToIplImage();
    private static AndroidFrameConverter androidConverter = new AndroidFrameConverter();

    public static Bitmap toBitmap(IplImage src) {
        IplImage rgba = IplImage.create(src.width(), src.height(), 8, 4);
        // CV_BGR2RGBA expects a three-channel BGR source and fills the added alpha channel with
        // full opacity.
        opencv_imgproc.cvCvtColor(src, rgba, opencv_imgproc.CV_BGR2RGBA);
        Bitmap bm = Bitmap.createBitmap(rgba.width(), rgba.height(), Bitmap.Config.ARGB_8888);
        // ARGB_8888 keeps its pixels in memory as R, G, B, A bytes, which matches the RGBA buffer,
        // so no channel swap is needed.
        bm.copyPixelsFromBuffer(rgba.getByteBuffer());
        // The temporary image is released once copied; the returned bitmap holds its own copy of
        // the pixels.
        rgba.release();
        return bm;
    }

}
