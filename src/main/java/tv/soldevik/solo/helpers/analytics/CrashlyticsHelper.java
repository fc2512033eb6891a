/*
 * Wraps the Crashlytics SDK and its Answers event API. logException passes a caught exception to
 * Crashlytics. Every other method builds one named share or custom event from its arguments,
 * sometimes adding device facts read through Utils and Build, and logs it through the shared
 * Answers instance. The methods are static and keep no state, so they can be called in any order.
 */
package tv.soldevik.solo.helpers.analytics;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;

import java.util.Locale;

import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.utils.Utils;

public class CrashlyticsHelper {

    private static final String tag = CrashlyticsHelper.class.getSimpleName();

    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    /**
     * The method attribute is the enum's toString text, and isPhoto picks the content type "Photo"
     * or "Video".
     */
    public static void logShare(ShareItemType shareItem, boolean isPhoto) {
        Answers.getInstance().logShare(new ShareEvent()
                .putMethod(shareItem.toString())
                .putContentType(isPhoto?"Photo":"Video")
        );
    }

    public static void logRecordingError(Context context,  VideoType type, long duration) {
        // Screen size is read at call time and reported as width x height, for example
        // "1080x1920", together with the platform API level.
        Point screenSize = Utils.getScreenSize(context);
        // Duration arrives in milliseconds and is sent in seconds with two decimals. Locale.UK
        // fixes the decimal point, so 2500 becomes "2.50" whatever the device locale is.
        Answers.getInstance().logCustom(new CustomEvent("Recorded Video Error")
                .putCustomAttribute("Type", type.toString())
                .putCustomAttribute("Duration", String.format(Locale.UK, "%.2f", (float) duration / 1000.0f))
                .putCustomAttribute("ScreenSize", screenSize.x + "x" + screenSize.y)
                .putCustomAttribute("Api", Build.VERSION.SDK_INT)
        );
    }

    public static void logLowMemory(Context context, VideoType type) {
        // FreeSpace is the value Utils.getFreeSpace returns for this context at the moment the
        // event is built.
        Answers.getInstance().logCustom(new CustomEvent("Low Memory Event")
                .putCustomAttribute("Type", type.toString())
                .putCustomAttribute("FreeSpace", Utils.getFreeSpace(context))
        );
    }

    public static void logSetBgVideoUri(boolean isPhoto, VideoType type, Uri uri) {
        // isPhoto is stored as the text "true" or "false" and the URI in its full string form.
        // type and uri must not be null because toString is called on them.
        Answers.getInstance().logCustom(new CustomEvent("SetBGVideoUri Event")
                .putCustomAttribute("IsPhoto", String.valueOf(isPhoto))
                .putCustomAttribute("Type", type.toString())
                .putCustomAttribute("Uri", uri.toString())
        );
    }

    /**
     * fileIndex is recorded under the key "File index".
     */
    public static void logFileMissing(int fileIndex, String operation, String screen) {
        Answers.getInstance().logCustom(new CustomEvent("File Missing Event")
                .putCustomAttribute("File index", fileIndex)
                .putCustomAttribute("Operation", operation)
                .putCustomAttribute("Screen", screen)
        );
    }

    public static void logFfmpegError(String screenName, String operation, String inputFileName, String outputFileName) {
        // Each of the four strings becomes its own attribute, so one failed FFmpeg run produces a
        // single event with screen, operation and both file names.
        Answers.getInstance().logCustom(new CustomEvent("FFMPEG Operation Error event")
                .putCustomAttribute("Screen", screenName)
                .putCustomAttribute("Operation", operation)
                .putCustomAttribute("InputFileName", inputFileName)
                .putCustomAttribute("OutputFileName", outputFileName)
        );
    }

    public static void logEmptyRecordedFilesStorage(boolean isPhotoType, String currentScreenName) {
        // The record type is reduced to "PHOTO" or "VIDEO", and the screen name is stored as
        // given.
        Answers.getInstance().logCustom(new CustomEvent("Empty Recorded Files Storage event")
                .putCustomAttribute("RecordType ", isPhotoType?"PHOTO":"VIDEO")
                .putCustomAttribute("Screen ", currentScreenName)
        );
    }
}
