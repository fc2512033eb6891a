/*
 * Points RemoteConfigManager's config URL at a StandInServer, runs
 * UpdateRemoteConfigService.onHandleIntent directly, and compares the stored URLs with the
 * server's config map. The second test removes one key and checks that a stored value is left
 * unchanged, showing that a config lacking a key is not stored in part.
 */
package tv.soldevik.solo.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateRemoteConfigServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A fresh empty folder; these tests use only the config the server serves.
        server = StandInServer.start(tmp.newFolder());
        RemoteConfigManager.setRemoteConfigUrl(context, server.getRemoteConfigUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchStoresTheValues() {
        // onHandleIntent runs on the test thread, so the values are stored by the time it returns.
        Robolectric.setupService(UpdateRemoteConfigService.class).onHandleIntent(new Intent());

        assertEquals(server.getConfig().get("svs_upload"), RemoteConfigManager.getUploadUrl(context));
        assertEquals(server.getConfig().get("svs_segmentation"), RemoteConfigManager.getDownloadUrl(context));
        assertEquals(server.getConfig().get("feedback"), RemoteConfigManager.getFeedbackUrl(context));
        assertEquals(server.getConfig().get("terms"), RemoteConfigManager.getTermsUrl(context));
        assertEquals(server.getConfig().get("privacy"), RemoteConfigManager.getPrivacyUrl(context));
    }

    @Test
    public void configMissingAKeyStoresNothing() {
        // The stored value is read before the fetch so it can be compared afterwards.
        String uploadUrl = RemoteConfigManager.getUploadUrl(context);
        // The test relies on this removal showing in what the service fetches next.
        server.getConfig().remove("about");

        Robolectric.setupService(UpdateRemoteConfigService.class).onHandleIntent(new Intent());

        // The unchanged upload URL shows that nothing was stored, even though "about" is not one
        // of the keys compared above.
        assertEquals(uploadUrl, RemoteConfigManager.getUploadUrl(context));
    }
}
