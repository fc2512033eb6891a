/*
 * Turns common audio and video edits into ffmpeg argument lists. Each public helper hands its
 * arguments and output path to runAsync, which queues execute on the shared executor, so commands
 * finish in the order they were submitted. execute builds the full command line around the
 * resolved binary, waits for the process and turns a non-zero exit into an IOException. post then
 * delivers either the output path or that message. The binary path is resolved once, lazily, and
 * shared by all calls.
 */
package tv.soldevik.solo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.soldevik.solo.listeners.FFMpegSimpleListener;

/**
 * Runs the ffmpeg program shipped with org.bytedeco:ffmpeg, one command at a time on a background
 * thread. Listeners are called on the main thread: onSuccess with the output path, onFailure with
 * ffmpeg's last message. Times are "HH:mm:ss.SSS" as Utils.formatTime writes them.
 */
public class FFMpegUtils {
    /**
     * A single thread, so a command can rely on the output of one submitted before it, for example
     * extracting audio and then merging it.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set on first use by ffmpegPath while holding the class lock.
     */
    private static String ffmpegPath;

    public static void trimAudio(Context context, String input, String start, String duration, String output,
                                 FFMpegSimpleListener listener) {
        // Placed before -i, -ss and -t act on the input. -vn drops the video, and -c:a copy keeps
        // the audio without re-encoding. Example: start 00:00:05.000 with duration 00:00:10.000
        // keeps seconds 5 to 15.
        runAsync(listener, output, "-ss", start, "-t", duration, "-i", input, "-vn", "-c:a", "copy", output);
    }

    public static void extractAudio(Context context, String video, String output, FFMpegSimpleListener listener) {
        runAsync(listener, output, "-i", video, "-vn", "-c:a", "aac", output);
    }

    public static void mergeAudio(Context context, String audio1, String audio2, String output,
                                  FFMpegSimpleListener listener) {
        // amix with duration=first makes the mixed track as long as audio1.
        runAsync(listener, output, "-i", audio1, "-i", audio2,
                "-filter_complex", "amix=inputs=2:duration=first", "-c:a", "aac", output);
    }

    /**
     * The video keeps its frames; the audio is padded with silence or cut to the video's length.
     */
    public static void addAudioToVideo(Context context, String video, String audio, String output,
                                       FFMpegSimpleListener listener) {
        runAsync(listener, output, "-i", video, "-i", audio, "-map", "0:v:0", "-map", "1:a:0",
                "-c:v", "copy", "-c:a", "aac", "-af", "apad", "-shortest", output);
    }

    public static void setKeyFrameInterval(Context context, String input, String output, int interval,
                                           FFMpegSimpleListener listener) {
        // Re-encodes the video with a keyframe every interval frames (-g) and copies the audio
        // unchanged.
        runAsync(listener, output, "-i", input, "-c:a", "copy", "-c:v", "libopenh264", "-b:v", "2M",
                "-g", String.valueOf(interval), "-pix_fmt", "yuv420p", output);
    }

    /**
     * Joins files of one encoding (the transcoded segments) without re-encoding.
     */
    public static void concatVideoFiles(Context context, List<String> files, String output,
                                        FFMpegSimpleListener listener) {
        try {
            // The concat demuxer reads its inputs from a text list, written next to the output
            // with one file line per input.
            File list = new File(output + ".txt");
            FileWriter writer = new FileWriter(list);
            for (String file : files) {
                writer.write("file '" + file + "'\n");
            }
            writer.close();
            // -safe 0 lets the list hold absolute paths.
            runAsync(listener, output, "-f", "concat", "-safe", "0", "-i", list.getPath(), "-c", "copy", output);
        } catch (IOException e) {
            // A failure while writing the list is still reported on the main thread, with a null
            // output.
            post(listener, null, e.getMessage());
        }
    }

    /**
     * A one-second clip at 30 fps showing the image; an image ffmpeg can't decode ends it with an
     * error (-xerror), where the looped input would be read forever.
     */
    public static void convertImageToVideo(Context context, String image, String output,
                                           FFMpegSimpleListener listener) {
        // The scale filter rounds width and height down to even numbers, as yuv420p needs:
        // 1001x751 becomes 1000x750.
        runAsync(listener, output, "-xerror", "-loop", "1", "-framerate", "30", "-t", "1", "-i", image,
                "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-c:v", "libopenh264", "-b:v", "2M",
                "-pix_fmt", "yuv420p", output);
    }

    /**
     * Runs ffmpeg with these arguments on the calling thread; throws with ffmpeg's last message
     * when it fails.
     */
    public static void execute(String... args) throws IOException {
        String ffmpeg = ffmpegPath();
        // -nostdin keeps ffmpeg from reading input, -y overwrites an existing output, and
        // -loglevel error leaves only error lines. That makes the last line read the failure
        // reason.
        List<String> command = new ArrayList<>(Arrays.asList(ffmpeg, "-nostdin", "-y", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one reader drain both streams, so the process never
        // stalls on an unread pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The x86-64 build ships libva as libva.so while the program asks for libva.so.2: preload it.
        File va = new File(new File(ffmpeg).getParentFile(), "libva.so");
        if (va.exists()) {
            builder.environment().put("LD_PRELOAD", va + ":" + new File(va.getParentFile(), "libva-drm.so"));
        }
        Process process = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String message = "";
        // All output is read before waitFor; only the last line is kept, for the exception
        // message.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            message = line;
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException("ffmpeg failed: " + message);
            }
        } catch (InterruptedException e) {
            // On interrupt the process is destroyed and the interrupt becomes an IOException, so
            // callers handle a single exception type.
            process.destroy();
            throw new IOException("ffmpeg interrupted", e);
        }
    }

    private static synchronized String ffmpegPath() {
        if (ffmpegPath == null) {
            // Loader.load extracts the bundled executable when needed and returns its file path.
            ffmpegPath = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        }
        return ffmpegPath;
    }

    private static void runAsync(final FFMpegSimpleListener listener, final String output, final String... args) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    execute(args);
                } catch (IOException e) {
                    error = e.getMessage();
                }
                // Reached both on success and after an IOException, so the listener hears about
                // either outcome.
                post(listener, output, error);
            }
        });
    }

    private static void post(final FFMpegSimpleListener listener, final String output, final String error) {
        // A main-looper Handler moves the callback onto the UI thread; results arrive in the order
        // they were posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onSuccess(output);
                } else {
                    listener.onFailure(error);
                }
            }
        });
    }
}
