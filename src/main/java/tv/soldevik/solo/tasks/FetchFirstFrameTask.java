/*
 * Extracts a video's first image as a Bitmap with FFmpegFrameGrabber in doInBackground.
 * onPostExecute delivers it together with the video type given at construction. The path is the
 * first argument passed to execute. A grabber exception is logged and turned into a null result,
 * which never reaches the listener.
 */
package tv.soldevik.solo.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

import tv.soldevik.solo.enums.VideoType;

/**
 * Decodes the first frame of a video off the UI thread and hands it to the listener on the UI
 * thread. Nothing is reported when the task was cancelled or no frame could be read.
 */
public class FetchFirstFrameTask extends AsyncTask<String, Void, Bitmap> {

    public interface OnFrameFetchedListener {
        void onFrameFetched(VideoType type, Bitmap frame);
    }

    /**
     * Passed back unchanged, so one listener can tell which video a frame belongs to.
     */
    private final VideoType videoType;
    private final OnFrameFetchedListener listener;

    public FetchFirstFrameTask(VideoType videoType, OnFrameFetchedListener listener) {
        this.videoType = videoType;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... paths) {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(paths[0]);
        try {
            grabber.start();
            Frame frame = grabber.grabImage();
            // A null frame, meaning nothing was decoded, gives a null bitmap, and the task then
            // reports nothing.
            Bitmap bitmap = frame == null ? null : new AndroidFrameConverter().convert(frame);
            grabber.release();
            return bitmap;
        } catch (FrameGrabber.Exception e) {
            Log.e("FetchFirstFrameTask", "first frame failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && !isCancelled()) {
            listener.onFrameFetched(videoType, bitmap);
        }
    }
}
