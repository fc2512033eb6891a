// Stand-in for the Flurry Analytics SDK (com.flurry.android:analytics): logs each event instead of sending it.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d("FlurryAgent", "logEvent " + eventId + " " + parameters);
    }
}
