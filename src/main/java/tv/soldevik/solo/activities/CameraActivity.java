/*
 * Entry screen that, on first creation, chooses between the blocked-app dialog, the onboarding
 * fragment and the camera fragment, then keeps one fragment in its container. Remote config flags
 * decide the block and the one-time messages. A SwitchToCameraEvent from onboarding records that
 * the intro was seen and swaps in the camera. The activity also routes permission results and back
 * presses to the camera fragment and logs capture events to Flurry.
 */
package tv.soldevik.solo.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.events.SwitchToCameraEvent;
import tv.soldevik.solo.fragments.CameraFragment;
import tv.soldevik.solo.fragments.intro.IntroFragment;
import tv.soldevik.solo.helpers.analytics.GoogleAnalyticsHelper;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.managers.RemoteConfigManager;

/**
 * Launcher: the onboarding pager on the first run, then the selfie camera; the remote config's
 * block flag stops both, and its new startup and upgrade messages show once.
 */
public class CameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Checked on every creation, recreation included, so a blocked app shows the dialog again
        // and never gets a fragment.
        if (RemoteConfigManager.isBlockApp(this)) {
            showBlockedDialog();
        } else if (savedInstanceState == null) {
            showRemoteConfigMessages();
            boolean showOnBoarding = PreferenceManager.getShowIntro(this);
            GoogleAnalyticsHelper.sendApplicationStart(showOnBoarding);
            showFragment(showOnBoarding ? new IntroFragment() : new CameraFragment());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SwitchToCameraEvent event) {
        // Stored before the swap so that later launches skip the intro and go straight to the
        // camera.
        PreferenceManager.setShowIntro(this, false);
        showFragment(new CameraFragment());
    }

    /**
     * The remote config blocks the app: its startup message, and the only way on is out.
     */
    private void showBlockedDialog() {
        String message = RemoteConfigManager.getStartupMessage(this);
        // An empty startup message falls back to the built-in blocked text.
        showDialog(new AlertDialog.Builder(this)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.app_blocked_message) : message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create());
    }

    /**
     * UpdateRemoteConfigService sets the show flags when a message changes: each new one shows once.
     */
    private void showRemoteConfigMessages() {
        String startupMessage = RemoteConfigManager.getStartupMessage(this);
        // A set flag with an empty message is left set, so the message still shows on a later
        // launch once it has text.
        if (RemoteConfigManager.isShowStartupMessage(this) && !TextUtils.isEmpty(startupMessage)) {
            showMessage(startupMessage);
            RemoteConfigManager.setShowStartupMessage(this, false);
        }
        String upgradeMessage = RemoteConfigManager.getUpgradeMessage(this);
        if (RemoteConfigManager.isShowUpgradeMessage(this) && !TextUtils.isEmpty(upgradeMessage)) {
            // When both are due, the upgrade dialog is shown second and so sits above the startup
            // one.
            showMessage(upgradeMessage);
            RemoteConfigManager.setShowUpgradeMessage(this, false);
        }
    }

    private void showMessage(String message) {
        showDialog(new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create());
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.flCameraContainer, fragment).commit();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.flCameraContainer);
    }

    /**
     * CameraFragment asks through the activity (ActivityCompat), so its results arrive here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded only to the camera fragment; the intro does not receive
        // them.
        if (getCurrentFragment() instanceof CameraFragment) {
            getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // The camera fragment decides whether to leave. Any other fragment gets the default back
        // handling, which finishes the activity because showFragment never adds to the back stack.
        if (getCurrentFragment() instanceof CameraFragment) {
            ((CameraFragment) getCurrentFragment()).confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    public void logCaptureEvent(String action) {
        // Logged as a Flurry event named Camera with a fixed Category and the given Action; for
        // example, logCaptureEvent("photo") sends Category=Camera, Action=photo.
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Category", "Camera");
        articleParams.put("Action", action);
        FlurryAgent.logEvent("Camera", articleParams);
    }
}
