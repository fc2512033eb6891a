/*
 * Collects an optional email address and a feedback message and queues them for sending.
 * sendFeedback checks the feedback, then the email, and adds a SendFeedbackJob to the app's job
 * manager. It then shows a toast with the outcome. The job text comes from buildFeedbackText,
 * which joins the user's input with device, API level, app version and screen size details.
 */
package tv.soldevik.solo.fragments.settings;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.jobs.SendFeedbackJob;
import tv.soldevik.solo.utils.Utils;

public class FeedbackFragment extends Fragment {
    private static final String LOG_TAG = FeedbackFragment.class.getSimpleName();

    @Bind(R.id.etUserEmail)
    EditText mUserEmailEditText;

    @Bind(R.id.etUserFeedback)
    EditText mUserFeedbackEditText;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * Checks run in a fixed order. Empty feedback is rejected whatever the email holds. Then an
     * empty email sends anonymously, a valid email sends with that address, and anything else
     * shows the invalid-email toast without queuing a job.
     */
    public void sendFeedback() {
        final String email = mUserEmailEditText.getText().toString();
        final String feedback = mUserFeedbackEditText.getText().toString();

        if (TextUtils.isEmpty(feedback)) {
            showToast(R.string.empty_content);
        } else if (TextUtils.isEmpty(email)) {
            // A null address marks the job as anonymous. The text built below also says
            // "anonymous" because the email field is empty.
            SoloApp.getInstance().getJobManager().addJob(new SendFeedbackJob(null, buildFeedbackText()));
            showToast(R.string.feedback_send);
        } else if (Utils.isValidEmail(email)) {
            SoloApp.getInstance().getJobManager().addJob(new SendFeedbackJob(email, buildFeedbackText()));
            showToast(R.string.feedback_send);
        } else {
            showToast(R.string.invalid_email);
        }
    }

    /**
     * Reads both fields again rather than taking values from sendFeedback, so the text reflects
     * the fields at the moment it is built.
     */
    private String buildFeedbackText() {
        final String deviceInfo = Utils.getDeviceName();
        final Point size = Utils.getScreenSize(getActivity());
        final String userEmail = mUserEmailEditText.getText().toString();
        // For an empty email, feedback "hi" and a 720 by 1280 screen, the first line reads
        // "Feedback from anonymous", the screen line reads "Screen size : 720x1280", and the last
        // line reads "User feedback : hi".
        final String customFeedback = "Feedback from " + (TextUtils.isEmpty(userEmail) ? "anonymous" : userEmail) + "\n" +
                "Device : " + deviceInfo + "\n" +
                "Api : " + Build.VERSION.SDK_INT + "\n" +
                "App version : " + Utils.getAppVersion(getContext()) + "\n" +
                "Screen size : "
                + size.x + "x" + size.y + "\n" +
                "User feedback : " + mUserFeedbackEditText.getText().toString();
        Log.d(LOG_TAG, "getCustomFeedback: " + customFeedback);
        return customFeedback;
    }

    private void showToast(int resID) {
        Toast.makeText(getActivity(), resID, Toast.LENGTH_SHORT).show();
    }
}
