/*
 * A listener for all three DemoPlayer callback interfaces that writes each event to the debug or
 * error log, tagged with the seconds since the last startSession call.
 */
package tv.soldevik.solo.exo;

import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

/**
 * Logs the player's states and errors with the time since startSession.
 */
public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTimeString() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        Log.d(TAG, "state [" + getSessionTimeString() + ", " + playWhenReady + ", " + state + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTimeString() + "]", e);
    }

    @Override
    public void onInfo(int what, int extra) {
        Log.d(TAG, "info [" + getSessionTimeString() + ", " + what + ", " + extra + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "rendererInitError [" + getSessionTimeString() + "]", e);
    }

    private String getSessionTimeString() {
        // The elapsedRealtime difference in seconds, with two decimals and a US-locale dot; for
        // example 1534 ms gives "1.53". Before any startSession the base is 0, so it shows the
        // time since boot.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - sessionStartTimeMs) / 1000f);
    }
}
