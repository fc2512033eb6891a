// Stand-in for Fabric Answers (part of the Crashlytics SDK): logs each event instead of sending it.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logShare(ShareEvent event) {
        Log.d("Answers", "logShare " + event);
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "logCustom " + event);
    }
}
