/*
 * Downloads a JSON config from the URL that RemoteConfigManager supplies, tolerates trailing
 * commas, and writes each field back through RemoteConfigManager. onHandleIntent is the entry
 * point: when Utils.isOnline reports a connection it calls fetchConfig and then parseConfigJson,
 * which also decides whether the startup and upgrade messages should be shown. In every path that
 * ends normally or with a caught IOException or JSONException, scheduleAlarm then sets a one-shot
 * alarm that starts this service again three hours later, so each run arms the next one.
 */
package tv.soldevik.solo.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.utils.Utils;

public class UpdateRemoteConfigService extends IntentService {

    private static final String TAG = UpdateRemoteConfigService.class.getSimpleName();

    /**
     * Three hours, which is 10,800,000 ms.
     */
    private static final long REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(3);

    /**
     * The system creates services through the no-argument constructor; TAG becomes the name of the
     * IntentService worker thread.
     */
    public UpdateRemoteConfigService() {
        super(TAG);
    }

    public UpdateRemoteConfigService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent start");
        if (Utils.isOnline(getApplicationContext())) {
            Log.d(TAG, "onHandleIntent: ONLINE");
            try {
                final String configFile = fetchConfig(RemoteConfigManager.getRemoteConfigUrl(getApplicationContext()));
                // readLine drops line breaks, so a body "{\"a\":1,\n}" arrives as "{\"a\":1,}" and
                // becomes "{\"a\":1}"; a comma followed by spaces before the brace is not matched.
                final String configJson = configFile.replace(",}", "}"); // tolerate trailing commas in the config
                parseConfigJson(configJson);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "onHandleIntent: OFFLINE");
        }
        Log.d(TAG, "onHandleIntent end");
        // Reached offline as well, so the retry chain continues without a connection.
        scheduleAlarm();
    }

    private void parseConfigJson(String configJson) {
        Log.d(TAG, "parseConfigJson: " + configJson);
        try {
            final JSONObject jsonObject = new JSONObject(configJson);
            // Every key is read before any setter runs, so one missing or wrongly typed key,
            // "about" included, throws JSONException and nothing is stored.
            String svs_upload = jsonObject.getString("svs_upload");
            String svs_segmentation = jsonObject.getString("svs_segmentation");
            boolean block_application = jsonObject.getBoolean("block_application");
            String startup_message = jsonObject.getString("startup_message");
            String feedback = jsonObject.getString("feedback");
            boolean disable_video = jsonObject.getBoolean("disable_video");
            String disable_video_message = jsonObject.getString("disable_video_message");
            String upgrade_message = jsonObject.getString("upgrade_message");
            String app_report = jsonObject.getString("app_report");
            String terms = jsonObject.getString("terms");
            String privacy = jsonObject.getString("privacy");
            jsonObject.getString("about");
            final Context context = getApplicationContext();
            RemoteConfigManager.setUploadUrl(context, svs_upload);
            RemoteConfigManager.setDownloadUrl(context, svs_segmentation);
            RemoteConfigManager.setBlockApp(context, block_application);
            RemoteConfigManager.setFeedbackUrl(context, feedback);
            RemoteConfigManager.setDisableVideo(context, disable_video);
            RemoteConfigManager.setDisableVideoMessage(context, disable_video_message);
            RemoteConfigManager.setAppReportUrl(context, app_report);
            RemoteConfigManager.setTermsUrl(context, terms);
            RemoteConfigManager.setPrivacyUrl(context, privacy);

            // The old message must be read before setStartupMessage overwrites it; in the reverse
            // order the comparison would always see equal text and never show the message.
            final String oldStartUpMessage = RemoteConfigManager.getStartupMessage(context);
            RemoteConfigManager.setShowStartupMessage(context, isMessageChanged(oldStartUpMessage, startup_message));
            RemoteConfigManager.setStartupMessage(context, startup_message);

            final String oldUpgradeMessage = RemoteConfigManager.getUpgradeMessage(context);
            RemoteConfigManager.setShowUpgradeMessage(context, isMessageChanged(oldUpgradeMessage, upgrade_message));
            RemoteConfigManager.setUpgradeMessage(context, upgrade_message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for new, non-empty text other than "false" that differs from the old text ignoring
     * case: old "Hi", new "hi" gives false; old "Hi", new "Sale" gives true.
     */
    private boolean isMessageChanged(String oldMessage, String newMessage) {
        return !TextUtils.isEmpty(newMessage) && !"false".equalsIgnoreCase(newMessage) && !newMessage.equalsIgnoreCase(oldMessage);
    }

    private String fetchConfig(String configUrl) throws IOException {
        URL url = new URL(configUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("GET");

        BufferedReader br;
        StringBuilder resultStringBuilder = new StringBuilder();
        try {
            // Any status other than 200 returns an empty string, which then fails in the
            // JSONObject constructor and leaves the stored config unchanged.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    resultStringBuilder.append(line);
                }
                br.close();
            }
        } finally {
            // Runs in finally, so the connection is released even when getResponseCode or reading
            // throws.
            conn.disconnect();
        }

        return resultStringBuilder.toString();
    }

    private void scheduleAlarm() {
        Intent updatesServiceIntent = new Intent(getBaseContext(), UpdateRemoteConfigService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every run, so
        // cancel removes any pending alarm and only one stays armed.
        PendingIntent pendingIntent = PendingIntent.getService(getBaseContext(),
                0, updatesServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
        Log.d(TAG, "setAlarm: " + REFRESH_INTERVAL_MS + "ms");
        // RTC uses wall-clock time and does not wake the device; the service starts at the first
        // wake after the three hours pass.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + REFRESH_INTERVAL_MS, pendingIntent);
    }

}
