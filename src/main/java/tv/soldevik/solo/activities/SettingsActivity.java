/*
 * Hosts the settings screens in one frame container. onCreate shows the main settings list, and
 * each row the list reports through onSettingSelected swaps in a feedback or web page on the back
 * stack. A 250 ms delayed message on toolbarHandler then restyles the toolbar for that page, while
 * going back pops the page and resets the toolbar at once. selectedPosition is the state shared
 * between the selection callback and that delayed update. Row taps are also logged as Flurry
 * events.
 */
package tv.soldevik.solo.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flurry.android.FlurryAgent;
import com.r0adkll.slidr.Slidr;

import java.util.HashMap;
import java.util.Map;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.enums.WebPageType;
import tv.soldevik.solo.fragments.settings.FeedbackFragment;
import tv.soldevik.solo.fragments.settings.SettingsFragment;
import tv.soldevik.solo.fragments.settings.WebPageFragment;

public class SettingsActivity extends BaseActivity implements SettingsFragment.OnSettingsFragmentInteractionListener {

    @Bind(R.id.ivToolbarLogo)
    ImageView mToolbarLogo;

    @Bind(R.id.tvToolbarTitle)
    TextView mToolbarTitle;

    @Bind(R.id.btnToolbarNext)
    Button mToolbarNext;

    private SettingsFragment settingsFragment;
    private FeedbackFragment feedbackFragment;

    /**
     * Last position passed to onSettingSelected; it is read only when the delayed toolbar message
     * runs, so a later tap within 250 ms wins.
     */
    private int selectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before ButterKnife.bind, which looks the toolbar views up in this layout.
        setContentView(R.layout.activity_settings);

        Slidr.attach(this);
        ButterKnife.bind(this);

        settingsFragment = SettingsFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added without addToBackStack, so the main list is the bottom page and a back stack count
        // of 0 means it is showing.
        ft.replace(R.id.flSettingsFrameContainer, settingsFragment, settingsFragment.getClass().getSimpleName());
        ft.commit();
    }

    @OnClick(R.id.btnToolbarNext)
    public void onSendClick() {
        // feedbackFragment is set only once position 0 has been opened; otherwise Send just closes
        // the screen.
        if (feedbackFragment != null) {
            feedbackFragment.sendFeedback();
        }

        finish();
    }

    @OnClick(R.id.ibToolbarBack)
    public void onBackButton() {
        handleGoBack();
    }

    @Override
    public void onBackPressed() {
        handleGoBack();
    }

    private void handleGoBack() {
        // Worked case: with only the main list the count is 0 and the activity finishes; after
        // opening About it is 1, so the page is popped and the toolbar reset.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        Log.d("SettingsActivity", "handleGoBack: stack count: " + count);
        if (count == 0) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();

            // A toolbar update still pending for the closed page is dropped.
            toolbarHandler.removeMessages(0);
            // -1 matches no case, so updateToolbar takes its default branch and restores the
            // logo-only toolbar of the main list.
            updateToolbar(-1);
        }
    }

    public void trackAction(String action) {
        // getEventLabel returns an empty label for unknown positions, and those taps are not
        // logged.
        if (!TextUtils.isEmpty(action)) {
            Map<String, String> articleParams = new HashMap<String, String>();
            articleParams.put("Category", "Settings");
            articleParams.put("Action", action);
            FlurryAgent.logEvent("Settings", articleParams);
        }
    }

    @Override
    public void onSettingSelected(int position) {
        selectedPosition = position;
        // createFragment returns null outside 0 to 3; then no transaction runs, but the toolbar
        // update below is still scheduled.
        Fragment fragment = createFragment(position);
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The last two animations play when the page is popped off the back stack.
            ft.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
                    R.anim.slide_from_left, R.anim.slide_to_right);
            ft.replace(R.id.flSettingsFrameContainer, fragment, fragment.getClass().getSimpleName());
            // Each opened page goes on the back stack, which lets handleGoBack pop it instead
            // of finishing.
            ft.addToBackStack(fragment.getClass().getSimpleName());
            ft.commit();
        }
        // Clearing first leaves at most one pending update, so quick repeated taps restyle the
        // toolbar once, 250 ms after the last.
        toolbarHandler.removeMessages(0);
        toolbarHandler.sendEmptyMessageDelayed(0, 250);

        trackAction(getEventLabel(position));
    }

    private String getEventLabel(int position) {
        switch (position) {
            case 0:
                return "Feedback click";
            case 1:
                return "Privacy policy click";
            case 2:
                return "Terms of Service click";
            case 3:
                return "About click";
        }

        return "";
    }

    /**
     * Created without a Looper argument on the activity's thread, so updates run on the main
     * thread, where the toolbar views may be touched.
     */
    private Handler toolbarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    updateToolbar(selectedPosition);
                    break;
            }
        }
    };

    /**
     * Creates the fragment for the selected settings position.
     * 0 - Feedback
     * 1 - Privacy policy
     * 2 - Terms of Service
     * 3 - About
     */
    private Fragment createFragment(int position) {

        Fragment fragment = null;
        switch (position) {
            case 0:
                feedbackFragment = FeedbackFragment.newInstance();
                fragment = feedbackFragment;
                break;
            case 1:
                fragment = WebPageFragment.newInstance(WebPageType.PRIVACY_POLICY);
                break;
            case 2:
                fragment = WebPageFragment.newInstance(WebPageType.TERMS_OF_SERVICE);
                break;
            case 3:
                fragment = WebPageFragment.newInstance(WebPageType.ABOUT);
                break;
        }
        return fragment;
    }

    /**
     * Positions 1 and 2 and any unknown value take the default branch, so the privacy and terms
     * pages keep the main list's logo toolbar.
     */
    private void updateToolbar(int position) {
        switch (position) {
            // feedback
            case 0:
                // Feedback shows its title and relabels the Next button as Send, which onSendClick
                // handles.
                mToolbarLogo.setVisibility(View.GONE);
                mToolbarTitle.setText(R.string.feedback_fragment_title);
                mToolbarTitle.setVisibility(View.VISIBLE);
                mToolbarNext.setText(R.string.button_send_caption);
                mToolbarNext.setVisibility(View.VISIBLE);
                break;
            // about
            case 3:
                // About shows only a title, with no action button.
                mToolbarLogo.setVisibility(View.GONE);
                mToolbarTitle.setText(R.string.about_fragment_title);
                mToolbarTitle.setVisibility(View.VISIBLE);
                mToolbarNext.setVisibility(View.GONE);
                break;
            default:
                // main settings
                mToolbarLogo.setVisibility(View.VISIBLE);
                mToolbarTitle.setVisibility(View.GONE);
                mToolbarNext.setVisibility(View.GONE);
                break;
        }
    }
}
