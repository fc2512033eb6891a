/*
 * Stateless helpers used across the app: file paths and copies in app storage, time strings for
 * ffmpeg options, merging of line lists, and device, storage and network checks. It also builds
 * intents and URIs for other apps. Each method stands alone, and no state is kept between calls.
 */
package tv.soldevik.solo.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;

public class Utils {
    /**
     * Below this much free storage (in MB) nothing new is recorded or downloaded.
     */
    private static final long MIN_FREE_SPACE_MB = 100;

    /**
     * The app's working file of that name (in the files dir).
     */
    public static String getFilePath(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }

    public static String generateFileName(String prefix, String extension) {
        // The millisecond timestamp separates names: prefix "solo_" and extension "mp4" give
        // solo_<millis>.mp4. Two calls within the same millisecond give the same name.
        return prefix + System.currentTimeMillis() + "." + extension;
    }

    /**
     * Where a downloaded file is kept: one file per URL in the cache dir.
     */
    public static String getLocalFilePath(Context context, String url) {
        return new File(context.getCacheDir(), url.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Lower case, without the dot; "" when the name has none.
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        // Only the final suffix counts: "clip.final.MP4" gives "mp4", and ".nomedia" gives
        // "nomedia".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The container format for FFmpegFrameGrabber.setFormat; null lets FFmpeg probe the file.
     */
    public static String getFileFormat(String path) {
        return null;
    }

    public static String readFileAsString(Context context, String assetName) {
        StringBuilder result = new StringBuilder();
        try {
            // A newline is appended to every line, so the result always ends with one. A missing
            // asset or a read failure returns whatever was read so far, possibly "".
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Copies the file into the public Pictures (photo) or Movies (video) folder and returns the
     * copy's path.
     */
    public static String saveToPublicDirectory(Context context, String path) {
        // The folder follows the current selection in SelectedMediaTypeHelper, not the extension
        // of the file being copied.
        File dir = Environment.getExternalStoragePublicDirectory(SelectedMediaTypeHelper.isPhotoSelected()
                ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        File copy = new File(dir, generateFileName("solo_", getFileExtension(path)));
        try {
            InputStream in = new FileInputStream(path);
            OutputStream out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at the end of the file.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return copy.getAbsolutePath();
    }

    /**
     * Time for ffmpeg options: "HH:mm:ss.SSS".
     */
    public static String formatTime(long ms) {
        // Example: 3723004 ms gives 01:02:03.004. Hours do not wrap, so 100 hours prints as 100.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * Reads "HH:mm:ss.SSS" (as formatTime and ffmpeg write it) back to ms; "" gives 0.
     */
    public static long parseDurationMs(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        double seconds = 0;
        // Each colon shifts the running total by 60, so fewer parts also work: "01:02:03.5" gives
        // 3723.5 s = 3723500 ms, and "90" gives 90000. A part that is not a number throws
        // NumberFormatException.
        for (String part : duration.split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds * 1000);
    }

    public static int normalizeRotation(int degrees) {
        // Adding 360 before the second modulo maps negative angles into 0..359: -90 gives 270, and
        // 450 gives 90.
        return ((degrees % 360) + 360) % 360;
    }

    /**
     * The lines of both texts, each once, in the order first seen; every line ends with separator.
     */
    public static String mergeUniqueLines(String first, String second, String separator) {
        // LinkedHashSet drops repeated lines and keeps the order in which they were first seen.
        Set<String> lines = new LinkedHashSet<>();
        for (String text : new String[]{first, second}) {
            // Pattern.quote makes the separator literal, so "." or "|" split as themselves.
            // Example with separator "\n": "a\nb\n" and "b\nc" give "a\nb\nc\n".
            for (String line : text.split(Pattern.quote(separator))) {
                lines.add(line);
            }
        }
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            result.append(line).append(separator);
        }
        return result.toString();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Free space of the app's storage, in MB.
     */
    public static long getFreeSpace(Context context) {
        // Usable bytes divided by 1048576, rounded down to whole MB.
        return context.getFilesDir().getUsableSpace() / (1024 * 1024);
    }

    public static boolean isLowMemory(Context context) {
        return getFreeSpace(context) < MIN_FREE_SPACE_MB;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the store page of the app that is not installed.
     */
    public static void handleMissingApp(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Lets the store page open from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A Universal Image Loader URI of a drawable.
     */
    public static String resourceIdToUri(int resId) {
        return "drawable://" + resId;
    }

    public static Uri getVideoUri(Context context, int rawId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + rawId);
    }
}
