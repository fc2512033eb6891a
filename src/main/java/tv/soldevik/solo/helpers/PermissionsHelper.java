/*
 * Static checks through ContextCompat: an any-missing, an all-granted and a none-granted test over
 * a list of permissions, a timing test for a permanent denial, and a shortcut to the app's system
 * settings page.
 */
package tv.soldevik.solo.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionsHelper {
    /**
     * A denial that comes back faster than this was not shown to the user: "don't ask again" is set.
     */
    private static final long RAPID_REQUEST_MS = 500;

    /**
     * Stops at the first permission not granted; an empty list returns false, so hasAllPermissions
     * returns true for it.
     */
    public static boolean hasMissingPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAllPermissions(Context context, String... permissions) {
        return !hasMissingPermissions(context, permissions);
    }

    /**
     * True when every one of the permissions is denied.
     */
    public static boolean isPermissionDenied(Context context, String... permissions) {
        // Unlike hasMissingPermissions, a single granted permission makes this false: CAMERA
        // granted with RECORD_AUDIO denied gives false here but true there. An empty list gives
        // true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPermanentlyDenied(long requestTime, long resultTime) {
        // Both times must come from the same clock; for example a request at 1000 ms answered at
        // 1300 ms gives 300 < 500, so the result is true.
        return resultTime - requestTime < RAPID_REQUEST_MS;
    }

    public static void openAppSettings(Activity activity) {
        // Opens this app's details screen through a package: Uri built from its own package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
