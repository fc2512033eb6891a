/*
 * Static entry points that send one app event to two analytics back ends. Recording errors and
 * empty recorded-file storage go to both GoogleAnalyticsHelper and CrashlyticsHelper with the same
 * arguments. Trim-memory levels go only to Google Analytics.
 */
package tv.soldevik.solo.helpers.analytics;

import android.content.Context;
import android.util.Log;

import tv.soldevik.solo.enums.VideoType;

public class AnalyticsHelper {

    private static final String tag = AnalyticsHelper.class.getSimpleName();

    public static void logRecordingError(Context context, VideoType type, long duration) {
        GoogleAnalyticsHelper.sendRecordingError(context, type, duration);
        CrashlyticsHelper.logRecordingError(context, type, duration);
    }

    public static void logEmptyRecordedFilesStorage(boolean isPhotoType, String currentScreenName) {
        Log.d(tag, "logEmptyRecordedFilesStorage: isPhoto: : " + isPhotoType);
        GoogleAnalyticsHelper.sendEmptyRecordedFilesStorage(isPhotoType, currentScreenName);
        CrashlyticsHelper.logEmptyRecordedFilesStorage(isPhotoType, currentScreenName);
    }

    /**
     * No Crashlytics call is made here, so trim-memory reports show up only in Google Analytics.
     */
    public static void logTrimMemory(int level, String screenName) {
        GoogleAnalyticsHelper.sendTrimMemory(level, screenName);
    }
}
