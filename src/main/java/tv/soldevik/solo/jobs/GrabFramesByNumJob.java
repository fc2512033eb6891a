/*
 * Background job that opens a video with FFmpeg, seeks to each requested frame number in turn,
 * grabs that image and rotates it by a fixed angle. It posts each result on the default EventBus
 * as a FrameGrabbedByNumEvent carrying the video type and the frame's position in the request
 * array. Numbers past the reported frame count, and frames that fail to decode or convert, produce
 * no event, so subscribers cannot count on one event per requested number. cancelGrabbing stops
 * work before the next frame, and a thrown error is never retried.
 */
package tv.soldevik.solo.jobs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.path.android.jobqueue.RetryConstraint;

import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FrameGrabbedByNumEvent;
import tv.soldevik.solo.model.VideoFrameModel;
import tv.soldevik.solo.utils.OpenCVUtils;
import tv.soldevik.solo.utils.Utils;

public class GrabFramesByNumJob extends Job {

    /**
     * Requested frame numbers. Events report a number's index in this array, not the frame number,
     * so the caller maps results back through the array.
     */
    private final int[] frames;
    private final String fileName;
    private final OpenCVFrameConverter.ToMat matConverter;
    private final OpenCVFrameConverter.ToIplImage iplConverter;
    private boolean cancelled;
    private final VideoType videoType;
    /**
     * Degrees passed to Matrix.postRotate for every grabbed frame. 0 leaves frames untouched.
     */
    private int rotation;

    public GrabFramesByNumJob(VideoType videoType, final String fileName, final int[] frames, int rotation) {
        // Same priority as the download jobs but with no network requirement, because it reads a
        // local file.
        super(new Params(50));
        this.videoType = videoType;
        this.fileName = fileName;
        this.frames = frames;
        this.matConverter = new OpenCVFrameConverter.ToMat();
        this.iplConverter = new OpenCVFrameConverter.ToIplImage();
        this.rotation = rotation;
    }

    @Override
    public void onAdded() {
        Log.d("GrabFramesByNumJob", "job added with " + fileName);
    }

    @Override
    public void onRun() throws Throwable {
        if(!cancelled) {
            grabFrames();
        }
    }

    @Override
    protected void onCancel() {
        Log.d("GrabFramesByNumJob", "onCancel with " + fileName);
    }

    public void cancelGrabbing() {
        cancelled = true;
    }

    /**
     * Any throwable ends the job for good instead of running it again.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return RetryConstraint.CANCEL;
    }

    private void grabFrames() {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(fileName);
        try {
            final String logTAG = "GrabFramesByNumJob";
            String resultTAG = "savedFrame: %3d take: %3d ms";

            // The container format is derived from the file name by Utils before start, so the
            // grabber does not have to detect it.
            grabber.setFormat(Utils.getFileFormat(fileName));
            grabber.start();
            // Frame numbers are compared against this reported length to avoid seeking past the
            // end.
            int videoFrameCount = grabber.getLengthInFrames();
            try {
                for(int i = 0; i < frames.length; i++) {
                    // Breaking here still reaches the release of the grabber after the loop.
                    if(cancelled) {
                        Log.d(logTAG, "grabFrames Job canceled");
                        break;
                    }
                    int num = frames[i];
                    // Numbers at or beyond videoFrameCount are skipped silently, and no event is
                    // created for that index.
                    if(num < videoFrameCount) {
                        grabber.setVideoFrameNumber(num);
                        long start = System.currentTimeMillis();
                        Frame frame = grabber.grabImage();
                        if(frame != null) {
                            // The Mat is used only to test that the frame converts. The event
                            // bitmap is built from the original frame in saveFrame.
                            Mat frm = matConverter.convert(frame);
                            if(frm != null) {
                                // Passes the array index i, so for frames {30, 90} the events
                                // carry indexes 0 and 1.
                                saveFrame(i, frame);
                                long end = System.currentTimeMillis();
                                Log.d(logTAG, String.format(resultTAG, i, end - start));
                            } else  {
                                Log.d(logTAG, "convertToMat == null");
                            }
                        }
                    }
                }
            } catch (FrameGrabber.Exception e) {
                Log.e(logTAG, "video grabFrame failed: " + e);
            }
            Log.d(logTAG, "EndFrame saved");
            grabber.release();
        } catch (FrameGrabber.Exception e) {
            Log.e("GrabFramesByNumJob", "Failed to start grabber " + e);
        }
    }

    private void saveFrame(int index, Frame frame) {
        // The frame goes through an IplImage to an Android Bitmap, and only then is it rotated.
        Bitmap bitmap = OpenCVUtils.toBitmap(iplConverter.convert(frame));
        Bitmap rotatedBitmap = rotateBitmap(rotation, bitmap);
        // Checked again after the slow conversion, so a frame finished after cancellation is
        // dropped instead of posted.
        if(!cancelled)
            EventBus.getDefault().post(new FrameGrabbedByNumEvent(new VideoFrameModel(videoType, index, rotatedBitmap)));
    }

    private Bitmap rotateBitmap(int rotation, Bitmap bitmap) {
        Log.d("GrabFramesByNumJob", "original bitmap width " + bitmap.getWidth() + " height " + bitmap.getHeight() + " rotation: " + rotation);
        if (rotation != 0) {
            Bitmap sourceBitmap = bitmap;
            Matrix matrix = new Matrix();
            // A quarter turn swaps the dimensions, so with rotation 90 a 1280x720 frame becomes a
            // 720x1280 bitmap.
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(
                    sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    matrix,
                    false
            );
            // The unrotated source is recycled as soon as the rotated copy exists. Nothing after
            // this line reads it.
            sourceBitmap.recycle();
        }
        return bitmap;
    }
}
