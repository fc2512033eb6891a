/*
 * Boots the app under Robolectric against StandInServer and prints what its first screen shows. It
 * points the remote-config and backgrounds URLs at the server, runs the service the app started
 * and waits until the upload URL comes from the server. It then builds the manifest's launcher
 * activity, lets the main looper run and walks the view tree.
 */
package tv.soldevik.solo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.server.StandInServer;
import tv.soldevik.solo.services.UpdateRemoteConfigService;

/**
 * The README's start (mvn -B -q test -Dtest=Start): the stand-in server, SoloApp as the manifest
 * names it, the remote-config service it starts (pointed at the server, as are the downloadable
 * backgrounds), then the manifest's launcher; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(new File("stubs/tv/soldevik/solo/server/backgrounds"));
        Application app = RuntimeEnvironment.getApplication();
        // The URLs are set before the service runs, so the service fetches its config from the
        // server.
        RemoteConfigManager.setRemoteConfigUrl(app, server.getRemoteConfigUrl());
        RemoteConfigManager.setBackgroundsUrl(app, server.getBaseUrl() + "backgrounds/");
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services, so the recorded intent is built into the
        // service and its start command is given by hand.
        Robolectric.buildService(UpdateRemoteConfigService.class, service).create().startCommand(0, 1);
        // Polls up to 300 times at 100 ms, 30 s in all, until the service has stored the server's
        // upload URL; after that the test goes on either way.
        for (int i = 0; i < 300 && !RemoteConfigManager.getUploadUrl(app).startsWith(server.getBaseUrl()); i++) {
            Thread.sleep(100);
        }
        System.out.println("Stand-in server " + server.getBaseUrl() + ", app " + app.getClass().getName()
                + ", upload URL " + RemoteConfigManager.getUploadUrl(app));

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Runs the tasks the activity posted during setup, so the printed screen includes their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("First screen: " + launcherClass.getSimpleName());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    /** The texts, and the images by their description, that are on the screen. */
    private static void print(View view) {
        // Views that are hidden, or have no visible area on screen, are skipped together with
        // their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only text views that hold text and image views that have a description are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
