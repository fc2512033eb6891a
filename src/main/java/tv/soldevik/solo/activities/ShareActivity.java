/*
 * Prepares the selected photo or video and hands it to a share helper for the row tapped in the
 * list. For a video, onCreate starts a chain of asynchronous ffmpeg steps: extract the original's
 * audio, optionally merge it with chosen music, put audio onto the video, then force key frames,
 * each success callback starting the next. The last step sets fileReady; a failed merge, mux or
 * key-frame step sets hasError; a photo is ready at once. A row tap goes to dispatchShare, which
 * polls those flags every 100 ms through shareHandler behind a progress dialog before calling
 * startShare.
 */
package tv.soldevik.solo.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flurry.android.FlurryAgent;
import com.r0adkll.slidr.Slidr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.adapters.ShareAdapter;
import tv.soldevik.solo.enums.ShareItemType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.helpers.analytics.AnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.model.SelectableItem;
import tv.soldevik.solo.model.ShareItem;
import tv.soldevik.solo.socials.ShareFactory;
import tv.soldevik.solo.socials.helpers.BaseShareHelper;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.utils.Utils;

public class ShareActivity extends BaseActivity {
    @Bind(R.id.rvShareList)
    RecyclerView mShareRecyclerView;

    @Bind(R.id.btnSetting)
    ImageButton mSettingsButton;

    private ArrayList<ShareItem> shareItems;
    private ShareAdapter shareAdapter;
    private ProgressDialog progressDialog;

    /**
     * Audio is extracted from this file, while videoFileToShare is the video the audio is put
     * onto.
     */
    private String originalVideo;
    private String videoFileToShare;
    private String photoFileToShare;
    private String audioFileToShare;
    /**
     * Path startShare uses for videos; it starts as videoFileToShare and is overwritten by the
     * audio and key-frame steps, ending on the key-frame output.
     */
    private String processedVideoFile;
    /**
     * Stays -1 when the ARG_VIDEO_DURATION extra is absent; used only by the recording-error
     * analytics call.
     */
    private long videoDuration = -1L;
    private boolean mixAudio; // true - mix selected audio with the video's own audio, false - replace it

    private BaseShareHelper shareHelper;

    /**
     * fileReady and hasError are the two flags dispatchShare polls; this class never sets either
     * back to false.
     */
    private boolean fileReady = false;
    private boolean hasError = false;

    /**
     * Message 0 carries the ShareItem of a pending share; each delivery runs dispatchShare again,
     * which may post the next retry.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ShareItem item = (ShareItem) msg.obj;
                    dispatchShare(item);
                    break;
            }
        }
    };

    private BaseShareHelper.ShareResultListener shareResultListener = new BaseShareHelper.ShareResultListener() {
        @Override
        public void onShareComplete(ShareItemType item) {
            Log.d("ShareActivity", "onSuccess item: " + item);
            // Matches by type, so every row whose type equals the completed one gets
            // selectPosition(i, false).
            for (int i = 0; i < shareItems.size(); i++) {
                ShareItemType shareItemType = shareItems.get(i).getItemType();
                if (item.equals(shareItemType)) {
                    shareAdapter.selectPosition(i, false);
                }
            }
        }

        @Override
        public void onShareFailed() {
            Log.d("ShareActivity", "onError ");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        ButterKnife.bind(this);

        Slidr.attach(this);

        initProgressDialog();

        if (getIntent() != null && getIntent().getExtras() != null) {
            // The media type helper decides which set of extras is read; with no extras nothing is
            // prepared.
            if (SelectedMediaTypeHelper.isVideo()) {
                handleShareVideo(getIntent().getExtras());
            } else {
                handleSharePhoto(getIntent().getExtras());
            }
        } else {
            Log.d("ShareActivity", "File not selected");
        }

        // Runs after processing has been started, since the ffmpeg steps are asynchronous; the
        // list is usable at once and dispatchShare waits for the file.
        initShareItems();
        setupRecyclerView();
    }

    private void handleSharePhoto(Bundle bundle) {
        Log.d("ShareActivity", "handleSharePhoto");
        photoFileToShare = bundle.getString("ARG_PHOTO_FILE_TO_SHARE");
        Log.d("ShareActivity", "Share photo " + photoFileToShare);

        // A photo needs no processing, so it is ready immediately and handed to the media scanner.
        markFileReady();
    }

    private void markFileReady() {
        fileReady = true;
        // For video this scans processedVideoFile, so callers assign the final path before
        // calling, as the key-frame and fallback paths do.
        if (SelectedMediaTypeHelper.isVideo()) {
            MediaUtils.scanMediaFile(this, processedVideoFile);
        } else {
            MediaUtils.scanMediaFile(this, photoFileToShare);
        }
    }

    private void handleShareVideo(Bundle bundle) {
        Log.d("ShareActivity", "handleShareVideo");
        originalVideo = bundle.getString("ARG_ORIGINAL_VIDEO");
        videoFileToShare = bundle.getString("ARG_VIDEO_FILE_TO_SHARE");
        audioFileToShare = bundle.getString("ARG_AUDIO_FILE_TO_SHARE");
        // Defaults to false, meaning chosen music replaces the video's own audio.
        mixAudio = bundle.getBoolean("ARG_MIX_AUDIO", false);
        videoDuration = bundle.getLong("ARG_VIDEO_DURATION", -1);
        Log.d("ShareActivity", "Share video " + videoFileToShare);
        Log.d("ShareActivity", "Share audio " + audioFileToShare);

        // Fallback value, kept only if no later step overwrites it.
        processedVideoFile = videoFileToShare;

        extractAudio(originalVideo);
    }

    private void extractAudio(final String videoFile) {
        // Fixed output name, so each run writes to the same path.
        final String extractedAudio = Utils.getFilePath(this, "audio_from_video.aac");

        FFMpegUtils.extractAudio(this, videoFile, extractedAudio, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d("ShareActivity", "extract audio success");

                checkFileExists(extractedAudio, "extractAudio");

                // Check if was selected background music -> add audio from background music
                if (!TextUtils.isEmpty(audioFileToShare)) {
                    // Three outcomes: music with mixAudio goes through merge then mux; music
                    // without it replaces the audio; no music puts the extracted audio back. Each
                    // reaches addAudioToVideo.
                    if (mixAudio) {
                        // mix video and background audio
                        // first, we'll merge extracted audio from video and background audio
                        mergeAudioFiles(extractedAudio, audioFileToShare);
                    } else {
                        // replace with selected audio
                        addAudioToVideo(videoFileToShare, audioFileToShare);
                    }
                } else {
                    // add the extracted audio back to the video
                    addAudioToVideo(videoFileToShare, extractedAudio);
                }
            }

            @Override
            public void onFailure(String message) {
                Log.d("ShareActivity", "extract audio fail");

                logFileOperation("extractAudio", videoFile, extractedAudio);

                // Check if was selected background music -> add audio from background music
                if (!TextUtils.isEmpty(audioFileToShare)) {
                    // A failed extraction does not stop sharing: chosen music is still put onto
                    // the video, and with no music the unprocessed video is shared as is, without
                    // the key-frame pass.
                    addAudioToVideo(videoFileToShare, audioFileToShare);
                } else {
                    processedVideoFile = videoFileToShare;
                    markFileReady();
                }
            }
        });
    }

    /**
     * audio1 is the extracted track and audio2 the chosen music; a failed merge sets hasError
     * rather than falling back to the music alone.
     */
    private void mergeAudioFiles(String audio1, String audio2) {
        final String outputAudioFile = Utils.getFilePath(this, "mixed_audio.aac");

        FFMpegUtils.mergeAudio(this, audio1, audio2, outputAudioFile, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d("ShareActivity", "mergeTwoAudio success");

                checkFileExists(outputAudioFile, "mergeTwoAudioFiles");

                addAudioToVideo(videoFileToShare, outputAudioFile);
            }

            @Override
            public void onFailure(String message) {
                Log.d("ShareActivity", "mergeTwoAudio fail");

                logFileOperation("mergeTwoAudioFiles", "2audioFiles", outputAudioFile);
                showFfmpegError(R.string.error_while_merge_audio);
            }
        });
    }

    private void addAudioToVideo(String videoFile, String audioFile) {
        // Assigned before the ffmpeg call; if the call fails, hasError keeps dispatchShare from
        // sharing this path.
        processedVideoFile = Utils.getFilePath(this, "filtered_video_with_audio.mp4");

        FFMpegUtils.addAudioToVideo(this, videoFile, audioFile, processedVideoFile, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d("ShareActivity", "addAudioToVideoFile onSuccess");

                checkFileExists(processedVideoFile, "addAudioToVideo");
                // The key-frame pass is chained on the muxed file, and readiness is signalled only
                // after it.
                setKeyFrameInterval(processedVideoFile);
            }

            @Override
            public void onFailure(String message) {
                Log.d("ShareActivity", "addAudioToVideoFile onFail " + message);

                logFileOperation("addAudioToVideo", "audioFile_and_videoFile", processedVideoFile);
                showFfmpegError(R.string.error_while_combine_audio_video);
                // Reports the recording error with videoDuration, which is -1 when the extra was
                // not passed.
                AnalyticsHelper.logRecordingError(ShareActivity.this, VideoType.FILTERED, videoDuration);
            }
        });
    }

    private void setKeyFrameInterval(String videoFile) {
        final String fileName = Utils.getFilePath(this, "filtered_video_forced_keyframes.mp4");

        FFMpegUtils.setKeyFrameInterval(this, videoFile, fileName, 10, new FFMpegSimpleListener() {
            @Override
            public void onSuccess(String message) {
                Log.d("ShareActivity", "setKeyFrames onSuccess: ");

                checkFileExists(fileName, "setKeyFrameInterval");

                // Only here does processedVideoFile point to the final file, just before
                // markFileReady scans it.
                processedVideoFile = fileName;
                markFileReady();
            }

            @Override
            public void onFailure(String message) {
                Log.d("ShareActivity", "setKeyFrames onFail: ");

                logFileOperation("setKeyFrameInterval", "videoFile", processedVideoFile);
                showFfmpegError(R.string.error_while_set_key_frames);
            }
        });
    }

    /**
     * Shows the message, blocks further sharing through hasError and sends an exception with the
     * message text to Crashlytics.
     */
    private void showFfmpegError(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        hasError = true;

        CrashlyticsHelper.logException(new RuntimeException("Share screen ffmpeg error : " + getString(messageId)));
    }

    private void initShareItems() {
        shareItems = new ArrayList<>();
        shareItems.add(new ShareItem(this, ShareItemType.FACEBOOK, R.drawable.button_share_facebook_bg));
        shareItems.add(new ShareItem(this, ShareItemType.MESSENGER, R.drawable.button_share_messenger_bg));
        // Photos add a SNAPCHAT row and use another MUSICALLY drawable, giving 8 rows against 7
        // for video; this order is the row order onShareComplete indexes.
        if (SelectedMediaTypeHelper.isPhotoSelected()) {
            // if image
            shareItems.add(new ShareItem(this, ShareItemType.SNAPCHAT, R.drawable.button_share_snapchat_new));
            shareItems.add(new ShareItem(this, ShareItemType.MUSICALLY, R.drawable.button_share_musical));
        } else {
            // if video
            shareItems.add(new ShareItem(this, ShareItemType.MUSICALLY, R.drawable.button_share_musical_new));
        }
        shareItems.add(new ShareItem(this, ShareItemType.INSTAGRAM, R.drawable.button_share_instagram_bg));
        shareItems.add(new ShareItem(this, ShareItemType.WHATSAPP, R.drawable.button_share_whatsapp_bg));
        shareItems.add(new ShareItem(this, ShareItemType.TWITTER, R.drawable.button_share_twitter_bg));
        shareItems.add(new ShareItem(this, ShareItemType.SAVE, R.drawable.button_share_save_bg));
    }

    private void setupRecyclerView() {
        shareAdapter = new ShareAdapter(new SelectableAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(SelectableItem item, int position) {
                // Taps go straight to dispatchShare, which waits for the file if processing is
                // still running.
                dispatchShare((ShareItem) item);
            }
        }, shareItems);
        mShareRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mShareRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mShareRecyclerView.setAdapter(shareAdapter);
    }

    private String getShareSourcePath() {
        // For video this is whatever processedVideoFile holds when the share starts.
        return SelectedMediaTypeHelper.isPhotoSelected() ? photoFileToShare : processedVideoFile;
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing...");
        progressDialog.setIndeterminate(false);
        // Not cancelable: the dialog stays up until a retry finds the file ready or an error.
        progressDialog.setCancelable(false);
    }

    /**
     * Will share content selected from the list, retrying until the file is ready.
     */
    private void dispatchShare(ShareItem item) {
        // Once any step has failed, taps and pending retries only close the dialog and return; no
        // share starts.
        if (hasError) {
            Log.d("ShareActivity", "ERROR HAPPENED");
            progressDialog.dismiss();
            return;
        }

        if (fileReady) {
            // file is ready, so dismiss dialog
            progressDialog.dismiss();
            startShare(item);
        } else {
            // file is not ready
            if (!progressDialog.isShowing()) {
                // Checked so that repeated retries do not show the dialog again.
                showDialog(progressDialog);
            }
            // Worked case: if processing finishes 1 s after the tap, about ten of these 100 ms
            // retries pass before startShare runs.
            Message msg = new Message();
            msg.what = 0;
            msg.obj = item;
            shareHandler.sendMessageDelayed(msg, 100);
        }
    }

    public void startShare(ShareItem item) {
        // A new helper is created per share and replaces the previous one, so onActivityResult
        // reaches only the latest.
        shareHelper = ShareFactory.create(item.getItemType(), this, getShareSourcePath());
        shareHelper.setResultListener(shareResultListener);
        if (shareHelper.isAvailable()) {
            shareHelper.share(this);
            CrashlyticsHelper.logShare(shareHelper.getShareItemType(), SelectedMediaTypeHelper.isPhotoSelected());
        } else {
            // When the helper reports it is not available, its duration warning is shown instead
            // of sharing.
            shareHelper.showDurationWarning(this);
        }
    }

    @Override
    public void onBackPressed() {
        exitScreen();
    }

    @OnClick(R.id.ibToolbarBack)
    public void onBackButtonClick() {
        exitScreen();
    }

    private void exitScreen() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded so that the most recent share helper sees results returned to this activity.
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.btnSetting)
    public void onSettingsClick() {
        Log.d("ShareActivity", "onSettingsClick:");
        disableButtonTemporarily(mSettingsButton);
        trackShareEvent("Settings click");
        openSettings();
    }

    private void openSettings() {
        Intent settings = new Intent(this, SettingsActivity.class);
        startActivity(settings);
    }

    /**
     * Unlike SettingsActivity.trackAction, an empty action is still logged.
     */
    public void trackShareEvent(String action) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Category", "Settings");
        articleParams.put("Action", action);

        FlurryAgent.logEvent("Settings", articleParams);
    }
}
