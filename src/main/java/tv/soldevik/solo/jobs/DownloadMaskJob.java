package tv.soldevik.solo.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import tv.soldevik.solo.events.FrameArriveForVideoPartEvent;
import tv.soldevik.solo.events.ServerConnectedEvent;
import tv.soldevik.solo.helpers.MaskDecompilerHelper;
import tv.soldevik.solo.helpers.analytics.GoogleAnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.SegmentationLogHelper;
import tv.soldevik.solo.managers.FileLogManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.CompressedMaskModel;
import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.SegmentationLogModel;

public class DownloadMaskJob extends Job {

    private final RecordedFileModel fileModel;
    /**
     * volatile because cancelDownload is meant to be called from another thread while onRun is
     * reading. The flag is checked before the request and before each chunk.
     */
    private volatile boolean cancelled;
    private final MaskDecompilerHelper decompiler;

    public DownloadMaskJob (RecordedFileModel fileModel) {
        super(new Params(50)
                .requireNetwork());
        this.fileModel = fileModel;
        decompiler = new MaskDecompilerHelper(new MaskDecompilerHelper.FrameAvailableListener() {
            @Override
            public void onFrameAvailable(int frameNum, CompressedMaskModel model) {
                EventBus.getDefault().post(new FrameArriveForVideoPartEvent(fileModel, frameNum, model));
            }
        });
    }

    @Override
    public void onAdded() {
        Log.d("DownloadMaskJob", "Job added");
    }

    @Override
    public void onRun() throws Throwable {
        if(!cancelled) {
            // The UUID is appended directly to the configured base, so the base must already end
            // with whatever separator the server expects.
            String downloadUrl = RemoteConfigManager.getDownloadUrl(getApplicationContext()) + fileModel.getFileUUID().toString();
            downloadFromServer(downloadUrl);
        } else {
            Log.d("DownloadMaskJob", "onRun false job canceled");
        }
    }

    public void cancelDownload() {
        Log.d("DownloadMaskJob", "cancel Job");
        cancelled = true;
    }

    @Override
    protected void onCancel() {
        Log.d("DownloadMaskJob", "Job canceled");
    }

    private void downloadFromServer(String downloadUrl) throws IOException {
        FileLogManager.writeLog(fileModel.getFileUUID(), new LogModel("Download start", new Date()));
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL url = new URL(downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only connecting is limited, to 60 seconds. Reads have no timeout set here.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("GET");

            // start the query
            int responseCode = urlConnection.getResponseCode();
            FileLogManager.writeLog(fileModel.getFileUUID(), new LogModel("Download response: " + responseCode, new Date()));
            // Any other status code decodes nothing and throws nothing, so the job completes
            // normally and leaves only the response code in the file log.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                long downloadStartTime = System.currentTimeMillis();
                Log.d("DownloadMaskJob", "respCode 200 startDownloading");
                // Posted once the server has answered 200, before any body bytes are read.
                EventBus.getDefault().post(new ServerConnectedEvent());
                in = urlConnection.getInputStream();
                byte[] buff = new byte[4096];

                int len;
                while ((len = in.read(buff, 0, buff.length)) != -1) {
                    if(cancelled) {
                        Log.d("DownloadMaskJob", "downloadFromServer cancelled");
                        return;
                    }
                    FileLogManager.writeLog(fileModel.getFileUUID(), new LogModel("Download read " + len + " bytes", new Date()));
                    decompiler.addData(buff, 0, len);
                }
                decompiler.finish();
                long downloadEndTime = System.currentTimeMillis();
                // If create was never called for this UUID, get returns an unstored model with
                // isPhoto false, and that model is what gets reported.
                SegmentationLogModel logModel = SegmentationLogHelper.get(fileModel.getFileUUID());
                // Milliseconds are truncated to whole seconds, so a 12,345 ms download is recorded
                // as 12.
                logModel.setDownloadTimeSec((int) ((downloadEndTime - downloadStartTime) / 1000));
                GoogleAnalyticsHelper.sendSegmentation(logModel);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The job fails, so it is run again from the first frame.
            decompiler.finish();
            // Rethrowing lets the job queue see the failure instead of treating the job as
            // finished.
            throw ex;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Logged on every exit path: success, non-200, cancel and exception.
            FileLogManager.writeLog(fileModel.getFileUUID(), new LogModel("Download End", new Date()));
        }
    }
}
