// Stand-in for the Crashlytics SDK (com.crashlytics.sdk.android:crashlytics): logs exceptions instead of reporting them.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
