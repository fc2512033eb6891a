/*
 * Builds a user agent from the app name, the app version and the Android release.
 */
package tv.soldevik.solo.helpers;

import android.content.Context;
import android.os.Build;

import tv.soldevik.solo.utils.Utils;

public class MediaHelpers {

    /**
     * For example "ExoPlayerDemo/1.0 (Linux;Android 7.1.1)".
     */
    public static String buildUserAgent(Context context, String appName) {
        // Build.VERSION.RELEASE is the device's Android version string.
        return appName + "/" + Utils.getAppVersion(context) + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
