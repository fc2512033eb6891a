/*
 * Sends app events to Google Analytics through the tracker held by the SoloApp singleton. Each
 * event is one hit whose category, action and label are text built from the arguments.
 * Segmentation timings come either as raw values or unpacked from a SegmentationLogModel.
 * Trim-memory levels are turned into their ComponentCallbacks2 constant names before sending.
 * Every send depends on SoloApp.getInstance() returning an instance whose getTracker() is usable.
 */
package tv.soldevik.solo.helpers.analytics;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.model.SegmentationLogModel;
import tv.soldevik.solo.utils.Utils;

public class GoogleAnalyticsHelper {

    private static final String tag = GoogleAnalyticsHelper.class.getSimpleName();

    public static void sendRecordingError(Context context, VideoType type, long duration) {
        // Integer division drops the last digit before multiplying back, so a duration of 1234 ms
        // is sent as the value 1230.
        Point screenSize = Utils.getScreenSize(context);
        // the value is the duration rounded down to a multiple of ten
        SoloApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Recording error on " + type.toString())
                .setAction("Screen size: " + screenSize.x + "x" + screenSize.y)
                .setLabel("Api: " + Build.VERSION.SDK_INT)
                .setValue(duration / 10 * 10)
                .build());
    }

    public static void sendSegmentation(SegmentationLogModel logModel) {
        // Unpacks the model's photo flag and its whole-second upload and download times, then
        // sends them through the same path as a direct sendSegmentationEvent call.
        sendSegmentationEvent(logModel.isPhoto(), logModel.getUploadTimeSec(), logModel.getDownloadTimeSec());
    }

    public static void sendSegmentationEvent(boolean isPhoto, int uploadTime, int downloadTime) {
        Log.d(tag, "logSegmentationEvent: isPhoto: " + isPhoto + " uploadTime: " + uploadTime + " downloadTime: " + downloadTime);
        // isPhoto selects the category. The two timings are embedded as text in the action and the
        // label rather than sent as the numeric event value.
        SoloApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(isPhoto ? "PHOTO segmentation" : "VIDEO segmentation")
                .setAction("Upload time : " + uploadTime)
                .setLabel("Download time: " + downloadTime)
                .build());
    }

    public static void sendApplicationStart(boolean showOnBoarding) {
        Log.d(tag, "logApplicationStartEvent: showIntro: " + showOnBoarding);
        // The onboarding flag only chooses between two fixed action strings. No label or value is
        // set.
        SoloApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Application Started")
                .setAction(showOnBoarding?"WITH OnBoardingScreen":"WITHOUT OnBoardingScreen")
                .build());
    }

    public static void sendEmptyRecordedFilesStorage(boolean isPhotoType, String currentScreenName) {
        Log.d(tag, "logEmptyRecordedFilesStorage: isPhoto: " + isPhotoType);
        // The category is fixed. The action splits photo from video and the label names the screen
        // where storage was found empty.
        SoloApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("Empty Recorded Files Storage")
                .setAction(isPhotoType?"Photo":"Video")
                .setLabel("Screen " + currentScreenName)
                .build());
    }

    public static void sendTrimMemory(int level, String screenName) {
        // The level is converted to its constant name, so the label reads, for example, "Level:
        // TRIM_MEMORY_UI_HIDDEN" instead of a bare number.
        SoloApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("OnTrimMemory")
                .setAction("Screen Name " + screenName)
                .setLabel("Level: " + trimMemoryLevelName(level))
                .build());
    }

    /**
     * Maps the seven ComponentCallbacks2 trim levels imported above to their constant names. Any
     * other level matches no case.
     */
    private static String trimMemoryLevelName(int level) {
        // This is the result for an unmatched level, so the label then becomes just "Level: ".
        String levelName = "";
        switch(level) {
            case TRIM_MEMORY_COMPLETE:
                levelName = "TRIM_MEMORY_COMPLETE";
                break;
            case TRIM_MEMORY_MODERATE:
                levelName = "TRIM_MEMORY_MODERATE";
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                levelName = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                levelName = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                levelName = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                levelName = "TRIM_MEMORY_UI_HIDDEN";
                break;
            case TRIM_MEMORY_BACKGROUND:
                levelName = "TRIM_MEMORY_BACKGROUND";
                break;
        }
        return levelName;
    }
}
