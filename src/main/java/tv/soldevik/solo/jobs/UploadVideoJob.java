/*
 * Sends one recorded clip to the segmentation upload endpoint as a queued background job. The
 * constructor captures the clip model, and the queue later calls onRun. onRun streams the
 * server-ready file in a single POST and writes start, response and end lines to the clip's file
 * log. On success it also records the upload time on the clip's segmentation log. Only a 200
 * response counts as success.
 */
package tv.soldevik.solo.jobs;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import tv.soldevik.solo.helpers.analytics.SegmentationLogHelper;
import tv.soldevik.solo.managers.FileLogManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.model.RecordedFileModel;

/**
 * Posts the server-ready file to the upload URL plus the file UUID, the name the segmentation
 * server then streams its masks under. A failed upload throws, so the job is run again.
 */
public class UploadVideoJob extends Job {

    /**
     * Supplies the file path to send and the UUID that names the upload and keys both logs.
     */
    private final RecordedFileModel fileModel;

    public UploadVideoJob(RecordedFileModel fileModel) {
        // Above DownloadMaskJob's 50, so an upload is taken before a download.
        super(new Params(60)
                .requireNetwork());
        this.fileModel = fileModel;
    }

    @Override
    public void onAdded() {
        Log.d("UploadVideoJob", "Job added");
    }

    @Override
    public void onRun() throws Throwable {
        File file = new File(fileModel.getServerReadyFileName());
        FileLogManager.writeLog(fileModel.getFileUUID(), new LogModel("Upload start", new Date()));
        long uploadStartTime = System.currentTimeMillis();
        // The URL is the configured base followed directly by the UUID string; no separator is
        // added here.
        URL url = new URL(RemoteConfigManager.getUploadUrl(getApplicationContext()) + fileModel.getFileUUID().toString());
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
            urlConnection.setConnectTimeout(60000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "video/mp4");
            // Fixed-length mode sends the body as it is written, with the file size as
            // Content-Length, instead of buffering the whole video in memory first.
            urlConnection.setFixedLengthStreamingMode((int) file.length());
            OutputStream out = urlConnection.getOutputStream();
            InputStream in = new FileInputStream(file);
            byte[] buff = new byte[4096];
            int len;
            // Copies in 4 KB chunks; read returns -1 only at end of file, and len can be below
            // 4096, typically on the last chunk.
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            in.close();
            out.close();
            // Blocks until the server replies to the complete body.
            int responseCode = urlConnection.getResponseCode();
            FileLogManager.writeLog(fileModel.getFileUUID(), new LogModel("Upload response: " + responseCode, new Date()));
            // Any other status, including other 2xx codes such as 201, counts as failure, and the
            // throw also skips the upload-time record below.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Upload failed: " + responseCode);
            }
        } finally {
            // Runs on success and on any exception, so the connection is released and "Upload end"
            // is logged either way.
            urlConnection.disconnect();
            FileLogManager.writeLog(fileModel.getFileUUID(), new LogModel("Upload end", new Date()));
        }
        // Whole seconds, like the download time beside it.
        SegmentationLogHelper.get(fileModel.getFileUUID())
                .setUploadTimeSec((int) ((System.currentTimeMillis() - uploadStartTime) / 1000));
    }

    @Override
    protected void onCancel() {
        Log.d("UploadVideoJob", "Job canceled");
    }
}
