/*
 * A job with priority 10 that requires network. onRun form-encodes the fields, posts them with a
 * fixed length, and treats any response other than 200 as a failure.
 */
package tv.soldevik.solo.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import tv.soldevik.solo.managers.RemoteConfigManager;

/**
 * Posts the user's feedback as a form (email only when given) to the feedback URL. A failed post
 * throws, so the job is run again.
 */
public class SendFeedbackJob extends Job {

    private final String email;
    private final String feedbackText;

    public SendFeedbackJob(String email, String feedbackText) {
        super(new Params(10)
                .requireNetwork());
        this.email = email;
        this.feedbackText = feedbackText;
    }

    @Override
    public void onAdded() {
        Log.d("SendFeedbackJob", "Job added");
    }

    @Override
    public void onRun() throws Throwable {
        String body = (email == null ? "" : "email=" + URLEncoder.encode(email, "UTF-8") + "&")
                + "feedback=" + URLEncoder.encode(feedbackText, "UTF-8");
        // Encoded to bytes first, so the fixed length below is the UTF-8 byte count, not the
        // character count.
        byte[] bytes = body.getBytes("UTF-8");
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(RemoteConfigManager.getFeedbackUrl(getApplicationContext())).openConnection();
        try {
            // Limits only the connect phase, to 60 s.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Must equal the number of bytes written below, or the output stream fails.
            urlConnection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = urlConnection.getOutputStream();
            out.write(bytes);
            out.close();
            int responseCode = urlConnection.getResponseCode();
            // Only 200 counts as sent, so 201 or 204 also throw.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Feedback not sent: " + responseCode);
            }
        } finally {
            // Runs even when the write or the status check throws.
            urlConnection.disconnect();
        }
    }

    @Override
    protected void onCancel() {
        Log.d("SendFeedbackJob", "Job canceled");
    }
}
