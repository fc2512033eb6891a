/*
 * Opens SettingsActivity and taps rows of its settings list: row 0 opens the feedback page, and
 * rows 1 to 3 open web pages whose loaded URL is compared with RemoteConfigManager's privacy and
 * terms URLs and a bundled asset page. open() clicks a row and page() idles the main looper for a
 * second before reading the fragment in the container, so the switch has been committed. The
 * feedback tests fill the fields, press the toolbar's next button through send(), and check the
 * toast and the body the test server received.
 */
package tv.soldevik.solo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.TestMedia;
import tv.soldevik.solo.fragments.settings.FeedbackFragment;
import tv.soldevik.solo.fragments.settings.SettingsFragment;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private StandInServer server;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so the feedback list checked later starts empty.
        server = TestMedia.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachPageOpensAndBackPopsIt() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Position 0 has no URL because it opens the feedback fragment, not a web page.
        String[] urls = {null, RemoteConfigManager.getPrivacyUrl(activity), RemoteConfigManager.getTermsUrl(activity),
                "file:///android_asset/aboutus.html"};
        for (int i = 0; i < urls.length; i++) {
            Fragment page = open(i);
            if (i == 0) {
                assertTrue(page instanceof FeedbackFragment);
                assertEquals(activity.getString(R.string.feedback_fragment_title),
                        ((TextView) activity.findViewById(R.id.tvToolbarTitle)).getText().toString());
            } else {
                assertEquals(urls[i], shadowOf((WebView) page.getView().findViewById(R.id.webPageView)).getLastLoadedUrl());
            }
            // Back pops the page and must leave the settings list in the container.
            activity.onBackPressed();
            assertTrue(page(activity) instanceof SettingsFragment);
        }
        // Back on the list itself finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackWithEmailReachesTheServer() throws Exception {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        open(0);
        ((EditText) activity.findViewById(R.id.etUserEmail)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.etUserFeedback)).setText("Nice app");
        send();
        assertEquals(activity.getString(R.string.feedback_send), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The post reaches the server after the screen has already finished, so this polls every
        // 50 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (server.getFeedback().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Only the first body received is checked.
        String body = server.getFeedback().get(0);
        // The body is form-encoded: it opens with the email field, then a feedback field that
        // repeats the address, and closes with the typed text.
        assertTrue(body, body.startsWith("email=ann@example.com&feedback=Feedback from ann@example.com\n"));
        assertTrue(body, body.endsWith("User feedback : Nice app"));
    }

    @Test
    public void emptyFeedbackShowsItsMessage() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        open(0);
        ((EditText) activity.findViewById(R.id.etUserEmail)).setText("ann@example.com");
        // The email is filled but the feedback is left blank, which gives the empty_content toast.
        send();
        assertEquals(activity.getString(R.string.empty_content), ShadowToast.getTextOfLatestToast());
    }

    private void send() {
        activity.findViewById(R.id.btnToolbarNext).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // lets ButterKnife take clicks again
    }

    private Fragment open(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvSettings);
        // findViewHolderForAdapterPosition returns null for a row that is not bound, so the
        // positions used must be laid out.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return page(activity);
    }

    private static Fragment page(SettingsActivity activity) {
        // Running a second of main-looper time lets queued and delayed work, such as the fragment
        // switch, complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.getSupportFragmentManager().findFragmentById(R.id.flSettingsFrameContainer);
    }
}
