/*
 * transform stores a new model at once, queues its work on one static single-thread executor, and
 * reports back through finish on the main thread. A generation counter ties transform, cancelAll
 * and finish together: each job keeps the generation it started with, and any mismatch turns its
 * result into an OPERATION_TERMINATED failure. pending counts the clips not yet reported and backs
 * isProcessing.
 */
package tv.soldevik.solo.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.bytedeco.javacv.FFmpegFrameGrabber;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.Utils;

/**
 * Turns each recorded clip, in call order, into a square 480x480 30 fps H.264 file for playback
 * (transcoded, with its sound) and the same video without sound for the server. The frame count
 * is what the decoder reads from the server file, so the server sends exactly that many masks.
 */
public class FFmpegTransformationHelper {

    public interface FFmpegTransformationListener {
        void onReadyToUpload(RecordedFileModel model);

        void onSuccess(RecordedFileModel model);

        void onFail(String operation, String message);
    }

    private static final String OPERATION_TERMINATED = "OPERATION_TERMINATED";
    private final Context context;
    /**
     * Static, so every helper shares one worker thread and clips from all instances run one after
     * another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Changed without a lock: finish decrements it on the main thread, so transform must also be
     * called there for the count to stay right.
     */
    private int pending;
    /**
     * Volatile because the worker thread reads it to skip work that was queued before a cancelAll.
     */
    private volatile int generation;

    public FFmpegTransformationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void transform(final String inputVideoPath, final FFmpegTransformationListener listener) {
        pending++;
        final int startGeneration = generation;
        final RecordedFileModel model = new RecordedFileModel(UUID.randomUUID(), inputVideoPath);
        // Stored at once: the screen counts the clip (and names the next one after it) meanwhile.
        SoloApp.getInstance().getRecordedFilesStorageHelper().add(model);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Names the step in progress, so a failure reports which of transcode, serverReady
                // or probe threw.
                String operation = "transcode";
                String error = null;
                try {
                    // Checked once, before the first step; a cancel after this point lets the
                    // steps finish and is caught in finish instead.
                    if (startGeneration == generation) {
                        String transcoded = Utils.getFilePath(context, model.getFileUUID() + "_transcoded.mp4");
                        // Crops a centred square of side min(width, height), then scales it to
                        // 480x480 at 30 fps; for example 1920x1080 is first cropped to 1080x1080.
                        // -g 10 sets a keyframe interval of at most 10 frames.
                        FFMpegUtils.execute("-i", inputVideoPath,
                                "-vf", "crop='min(iw,ih)':'min(iw,ih)',scale=480:480,fps=30",
                                "-c:v", "libopenh264", "-b:v", "2M", "-g", "10", "-pix_fmt", "yuv420p",
                                "-c:a", "aac", transcoded);
                        model.setTranscodedFileName(transcoded);
                        operation = "serverReady";
                        String serverReady = Utils.getFilePath(context, model.getFileUUID() + "_server.mp4");
                        // -an drops the audio and -c:v copy keeps the encoded frames unchanged, so
                        // the frame count matches the transcoded file.
                        FFMpegUtils.execute("-i", transcoded, "-an", "-c:v", "copy", serverReady);
                        model.setServerReadyFileName(serverReady);
                        operation = "probe";
                        probe(model, serverReady);
                    }
                } catch (IOException e) {
                    error = e.getMessage();
                }
                finish(startGeneration, model, operation, error, listener);
            }
        });
    }

    public boolean isProcessing() {
        return pending > 0;
    }

    /**
     * Clips not yet reported end with onFail(OPERATION_TERMINATED); their queued work is skipped.
     */
    public void cancelAll() {
        generation++;
    }

    private void probe(RecordedFileModel model, String file) throws IOException {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        int frames = 0;
        while (grabber.grabImage() != null) {
            frames++;
        }
        model.setFramesCount(frames);
        model.setVideoFPS(grabber.getFrameRate());
        // getLengthInTime is in microseconds, so dividing by 1000 passes milliseconds to
        // formatTime.
        model.setVideoDuration(Utils.formatTime(grabber.getLengthInTime() / 1000));
        grabber.release();
    }

    private void finish(final int startGeneration, final RecordedFileModel model, final String operation,
                        final String error, final FFmpegTransformationListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pending--;
                // A cancelled or failed clip is taken back out of the storage list it was added to
                // in transform.
                if (startGeneration != generation || error != null) {
                    SoloApp.getInstance().getRecordedFilesStorageHelper().getRecordedFileModelsList().remove(model);
                }
                // Cancellation wins over an error: a clip cancelled part-way is reported as
                // terminated even if a step also threw, with its file name as the message.
                if (startGeneration != generation) {
                    listener.onFail(OPERATION_TERMINATED, model.getRecordedFileName());
                } else if (error != null) {
                    listener.onFail(operation, error);
                } else {
                    // Counted now, so its start frame follows the clips before it.
                    SoloApp.getInstance().getRecordedFilesStorageHelper().add(model);
                    // onReadyToUpload is always called before onSuccess.
                    listener.onReadyToUpload(model);
                    listener.onSuccess(model);
                }
            }
        });
    }
}
