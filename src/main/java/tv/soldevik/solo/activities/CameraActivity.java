package tv.soldevik.solo.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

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

/**
 * Launcher: the onboarding pager on the first run, then the selfie camera.
 */
public class CameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        if (savedInstanceState == null) {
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
        PreferenceManager.setShowIntro(this, false);
        showFragment(new CameraFragment());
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
        if (getCurrentFragment() instanceof CameraFragment) {
            getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        if (getCurrentFragment() instanceof CameraFragment) {
            ((CameraFragment) getCurrentFragment()).confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    public void logCaptureEvent(String action) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Category", "Camera");
        articleParams.put("Action", action);
        FlurryAgent.logEvent("Camera", articleParams);
    }
}
