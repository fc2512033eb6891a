/*
 * Background job that downloads a custom background's icon and then its movie into local files,
 * with each path derived from its URL by Utils, and then reports the result on the default
 * EventBus. It requires network. When Utils reports low memory it downloads nothing and logs the
 * condition to Crashlytics instead. A failure on either file stops the loop and sets a flag. That
 * flag is posted in a BackgroundDownloadedEvent together with the item and its list position,
 * right after the item's downloading flag is cleared.
 */
package tv.soldevik.solo.jobs;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.BackgroundDownloadedEvent;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.utils.Utils;

public class DownloadBackgroundJob extends Job {

    private boolean cancelled;
    private ArrayList<String> urls;
    private CustomBGItem item;
    /**
     * Set by the first exception in the download loop and carried to subscribers in the event,
     * which lets them tell a finished download from a failed one.
     */
    private boolean failed;
    /**
     * The caller's list position is passed back unchanged in the event, so the subscriber can find
     * which row to update.
     */
    private int position;

    public DownloadBackgroundJob(CustomBGItem item, int position) {
        // Priority 50, and the job queue holds the job until a network connection is available.
        super(new Params(50)
                .requireNetwork());
        this.item = item;
        this.position = position;
        this.urls = new ArrayList<>();
        // Order matters: the icon is fetched first, so if the icon fails the movie is never
        // attempted.
        urls.add(item.getUrlToIcon());
        urls.add(item.getUrlToMovie());
    }

    @Override
    public void onAdded() {}

    @Override
    public void onRun() throws Throwable {
        // In this branch no BackgroundDownloadedEvent is posted and the item's downloading flag is
        // left as it was.
        if (Utils.isLowMemory(getApplicationContext())){
            CrashlyticsHelper.logException(new RuntimeException("Not enough memory to download background."));
            CrashlyticsHelper.logLowMemory(getApplicationContext(), VideoType.BUILD_IN);
        }else {
            if (!cancelled)
                downloadFiles();
        }
    }

    @Override
    protected void onCancel() {}

    private void downloadFiles() {
            HttpURLConnection conn = null;
            BufferedInputStream input = null;

            // Each URL is copied to its local path in 1024-byte chunks. The finally block closes
            // the streams and disconnects after every URL, whether it succeeded or failed.
            for (String urlStr : urls) {
                FileOutputStream file = null;

                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection)url.openConnection();
                    conn.connect();
                    input = new BufferedInputStream(url.openStream(), 8192);
                    String localFile =  Utils.getLocalFilePath(getApplicationContext(), urlStr);
                    file = new FileOutputStream(localFile);
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // a cancelled download ends without notifying listeners
                        if (cancelled)
                            return;
                        file.write(data, 0, count);
                    }
                    file.flush();
                    file.close();
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                } finally {
                    if (input != null)
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (file != null)
                        try {
                            file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        // Reached after a full loop or a break on failure, but not after the cancel return inside
        // the loop.
        notifyDownloaded();
    }

    private void notifyDownloaded() {
        // The flag is cleared before posting, so subscribers that read the item already see it as
        // not downloading.
        item.setDownloading(false);
        EventBus.getDefault().post(new BackgroundDownloadedEvent(item, failed, position));
    }

}
