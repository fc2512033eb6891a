/*
 * Application object that builds the process-wide services once when the process starts: a
 * background job queue, the image loader, an analytics tracker and the file log. It also starts
 * the remote config update service. Other code reaches these through the static instance.
 * clearData resets the recorded session by clearing the mask downloads, the mask store and the
 * recorded files helper together.
 */
package tv.soldevik.solo;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

import tv.soldevik.solo.managers.FileLogManager;
import tv.soldevik.solo.managers.MaskDownloadManager;
import tv.soldevik.solo.managers.MaskStorageManager;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.services.UpdateRemoteConfigService;

public class SoloApp extends Application {

    /**
     * Set in onCreate; getInstance returns null before the Application has been created.
     */
    private static SoloApp instance;

    private JobManager jobManager;
    private Tracker tracker;
    private final RecordedFilesStorageHelper recordedFilesStorageHelper = new RecordedFilesStorageHelper();

    public static SoloApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before every other set-up step, so getInstance is already valid while those
        // steps run.
        instance = this;

        // A mask download holds one consumer for its whole stream, so there are always two or more.
        jobManager = new JobManager(this, new Configuration.Builder(this)
                .minConsumerCount(2)
                .maxConsumerCount(4)
                .loadFactor(1)
                .consumerKeepAlive(120)
                .build());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        tracker = GoogleAnalytics.getInstance(this).newTracker("solo");
        FileLogManager.initLogFile(this);
        startService(new Intent(this, UpdateRemoteConfigService.class));
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public RecordedFilesStorageHelper getRecordedFilesStorageHelper() {
        return recordedFilesStorageHelper;
    }

    public MaskStorageManager getMaskStorageManager() {
        return MaskStorageManager.getInstance();
    }

    /**
     * Returns the same download manager singleton whose downloads clearData cancels.
     */
    public MaskDownloadManager getProcessingManager() {
        return MaskDownloadManager.getInstance();
    }

    /**
     * Forgets the recorded session: its segments and their masks, and (cancelDownloads) the mask
     * downloads still running.
     */
    public void clearData(boolean cancelDownloads) {
        // With false, downloads still running keep going while the stored masks and recorded
        // segments below are cleared.
        if (cancelDownloads) {
            MaskDownloadManager.getInstance().cancelAll();
        }
        MaskStorageManager.getInstance().clear();
        recordedFilesStorageHelper.clear();
    }
}
