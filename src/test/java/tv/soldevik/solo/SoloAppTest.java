/*
 * Checks under Robolectric that the application class named in the manifest is created and sets up
 * the singleton, the job manager, the tracker, the image loader, the mask storage and the start of
 * the remote-config service.
 */
package tv.soldevik.solo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.soldevik.solo.services.UpdateRemoteConfigService;

@RunWith(RobolectricTestRunner.class)
public class SoloAppTest {

    @Test
    public void manifestApplicationSetsUpWhatItsCallersUse() {
        SoloApp app = (SoloApp) RuntimeEnvironment.getApplication();
        assertSame(app, SoloApp.getInstance());
        assertNotNull(app.getJobManager());
        assertNotNull(app.getTracker());
        assertTrue(ImageLoader.getInstance().isInited());
        // Asking twice returns the same object, so every caller shares one mask store.
        assertSame(app.getMaskStorageManager(), app.getMaskStorageManager());
        // The service was started during app creation, and Robolectric records it instead of
        // running it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UpdateRemoteConfigService.class.getName(), service.getComponent().getClassName());
    }
}
