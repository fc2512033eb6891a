/*
 * Process-wide singleton that starts one background DownloadMaskJob per recorded file and stores
 * masks that arrive for those files. enqueueDownload records the file and keeps its job for later
 * cancellation, then hands the job to the app's job manager. FrameArriveForVideoPartEvent posts on
 * the default EventBus are matched to recorded files by UUID and put into MaskStorageManager under
 * a global frame number. cancelAll stops every job and forgets every file, so later events for
 * those files are dropped.
 */
package tv.soldevik.solo.managers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.events.FrameArriveForVideoPartEvent;
import tv.soldevik.solo.jobs.DownloadMaskJob;
import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.model.RecordedFileModel;

/**
 * Downloads mask files for recorded video files
 */
public class MaskDownloadManager {

    private static MaskDownloadManager instance;

    private MaskDownloadManager() {
        registerEventBus();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance, and with it a single
     * EventBus registration.
     */
    public synchronized static MaskDownloadManager getInstance() {
        if (instance == null) {
            instance = new MaskDownloadManager();
        }
        return instance;
    }

    private List<DownloadMaskJob> downloadJobs = new ArrayList<>();
    private List<RecordedFileModel> downloadedFiles = new ArrayList<>();

    public void enqueueDownload(RecordedFileModel fileModel) {
        // Duplicates are found with List.contains, that is RecordedFileModel.equals. A file
        // already enqueued, and not cleared by cancelAll, starts no second job.
        if (downloadedFiles.contains(fileModel)) {
            return;
        }

        downloadedFiles.add(fileModel);

        DownloadMaskJob newJob = new DownloadMaskJob(fileModel);
        downloadJobs.add(newJob);

        FileLogManager.writeLog(fileModel.getFileUUID(), new LogModel("BeforeDownload", new Date()));
        SoloApp.getInstance().getJobManager().addJobInBackground(newJob);
    }

    public void enqueueDownloads(List<RecordedFileModel> recordedFileModels) {
        for (RecordedFileModel recordedFile : recordedFileModels) {
            enqueueDownload(recordedFile);
        }
    }

    @Subscribe
    public void onEvent(FrameArriveForVideoPartEvent event) {
        if (isForActiveFile(event)) {
            // Converts the part-local frame number to the global numbering that serves as the
            // MaskStorageManager key.
            int globalFrameNum = event.getRecordedFile().getGlobalFrameNum(event.getFrameNum());
            MaskStorageManager.getInstance().putMask(globalFrameNum, event.getMask());
        }
    }

    public void registerEventBus() {
        // EventBus.register throws if the subscriber is already registered, so this check lets the
        // method be called repeatedly.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private boolean isForActiveFile(FrameArriveForVideoPartEvent event) {
        for (RecordedFileModel fileModel : downloadedFiles) {
            // Matches on UUID rather than on equals, so an event carrying a different
            // RecordedFileModel object for the same file still counts.
            if (fileModel.getFileUUID().equals(event.getRecordedFile().getFileUUID())) {
                return true;
            }
        }

        return false;
    }

    public void cancelAll() {
        for (DownloadMaskJob downloadJob : downloadJobs) {
            downloadJob.cancelDownload();
        }

        // Clearing after cancelling has two effects. The same files can be enqueued again, and
        // isForActiveFile rejects frame events that arrive late from the cancelled jobs.
        downloadedFiles.clear();
        downloadJobs.clear();
    }
}
