// Stand-in for Google Analytics' Tracker (com.google.android.gms:play-services-analytics): logs each hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d("Tracker", trackingId + " send " + params);
    }
}
