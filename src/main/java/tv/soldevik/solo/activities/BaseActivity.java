/*
 * Base class for the app's activities, collecting helpers the screens call on themselves. It
 * tracks whether the activity is resumed, greys out or briefly disables views, and shows dialogs
 * only while the activity is not finishing. It also removes fragments by tag and shows tooltips.
 * Missing files and failed file operations are reported to crash logging together with the
 * recorded segment count.
 */
package tv.soldevik.solo.activities;

import android.app.Dialog;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import it.sephiroth.android.library.tooltip.Tooltip;
import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.helpers.analytics.AnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.utils.Utils;

/**
 * What every screen shares: resumed state, button states, dialogs shown only while the activity
 * lives, tooltips and the logging of missing files and failed file operations.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final long BUTTON_DISABLE_TIME_MS = 500;

    /**
     * True between onResume and onPause; it is cleared before super.onPause, so callers already
     * see false while the pause runs.
     */
    private boolean activityResumed;
    /**
     * Created with the activity, so its delayed callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AnalyticsHelper.logTrimMemory(level, getClass().getSimpleName());
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    public void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        // Disabled views are shown at 40% opacity; enabling restores full opacity.
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Guards against double taps: the view is disabled now and enabled again shortly after.
     */
    public void disableButtonTemporarily(final View view) {
        // Only the enabled flag changes here, not the alpha. The view is re-enabled after 500 ms
        // even if something else disabled it in the meantime.
        view.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, BUTTON_DISABLE_TIME_MS);
    }

    public void showNotEnoughMemoryDialog() {
        showDialog(new AlertDialog.Builder(this)
                .setMessage(R.string.not_enough_memory_message)
                .setPositiveButton(android.R.string.ok, null)
                .create());
    }

    public void showDialog(Dialog dialog) {
        // Skipped once the activity is finishing, so a late callback does not show a dialog for a
        // screen that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    public void removeFragmentByTag(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    public void showTooltip(View anchor, String text, Tooltip.Callback callback) {
        // The anchor's view id doubles as the tooltip's id.
        Tooltip.make(this, new Tooltip.Builder(anchor.getId())
                .anchor(anchor, Tooltip.Gravity.BOTTOM)
                .text(text)
                .withCallback(callback)
                .build()).show();
    }

    public boolean checkFileExists(String filePath, String operation) {
        boolean exists = Utils.fileExists(filePath);
        if (!exists) {
            // The report carries how many recorded files the session holds, the operation name and
            // this screen's class.
            CrashlyticsHelper.logFileMissing(SoloApp.getInstance().getRecordedFilesStorageHelper().getCount(),
                    operation, getClass().getSimpleName());
        }
        return exists;
    }

    public void logFileOperation(String operation, String inputFile, String outputFile) {
        CrashlyticsHelper.logFfmpegError(getClass().getSimpleName(), operation, inputFile, outputFile);
    }
}
