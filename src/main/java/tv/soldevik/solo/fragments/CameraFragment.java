/*
 * Drives a capture screen that records short video segments or photos from a CameraGLView, within
 * a 10 000 ms total budget tracked by a progress bar. Pressing the record button starts a muxer
 * with a video encoder and, when permitted, an audio encoder; releasing stops it, and the encoder
 * listener then checks the file and hands it to FFmpegTransformationHelper, whose callbacks queue
 * the upload and a grab of the last frame for the overlay. A photo is saved, converted into a
 * video segment and processed the same way. Next trims any picked soundtrack to the recorded
 * length and opens FiltersActivity. Segments live in an app-wide storage helper, so clearing parts
 * resets both that storage and this screen's controls.
 */
package tv.soldevik.solo.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import java.io.IOException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.activities.AudioPickActivity;
import tv.soldevik.solo.activities.BaseActivity;
import tv.soldevik.solo.activities.CameraActivity;
import tv.soldevik.solo.activities.FiltersActivity;
import tv.soldevik.solo.activities.MediaPickActivity;
import tv.soldevik.solo.encoder.MediaAudioEncoder;
import tv.soldevik.solo.encoder.MediaEncoder;
import tv.soldevik.solo.encoder.MediaMuxerWrapper;
import tv.soldevik.solo.encoder.MediaVideoEncoder;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FrameGrabbedByNumEvent;
import tv.soldevik.solo.helpers.FFmpegTransformationHelper;
import tv.soldevik.solo.helpers.PermissionsHelper;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.helpers.analytics.AnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.helpers.analytics.SegmentationLogHelper;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.jobs.GrabFramesByNumJob;
import tv.soldevik.solo.jobs.UploadVideoJob;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.managers.FileLogManager;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.managers.RemoteConfigManager;
import tv.soldevik.solo.model.LogModel;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.CameraGLView;
import tv.soldevik.solo.view.CustomProgressBar;
import tv.soldevik.solo.view.SquareImageView;
import tv.soldevik.solo.view_helper.CountDownTimerWrapper;
import tv.soldevik.solo.view_helper.SoundSelectionViewHelper;
import tv.soldevik.solo.view_helper.TabLayoutUtils;

/**
 * Also serves as the sound editor's listener, receiving load results and change, remove and seek
 * requests from SoundViewFragment.
 */
public class CameraFragment extends Fragment implements SoundViewFragment.SoundViewInteractionListener {

    private static final String TAG = "CameraFragment";

    /**
     * Read and cleared in onResume: while true, the next onResume clears every recorded part and
     * sets it false, so each setting to true causes one reset. It starts true, so the first resume
     * clears any stale parts.
     */
    public static volatile boolean resetOnResume = true;
    /**
     * Keys for the saved instance state written in onSaveInstanceState and read back in
     * restoreState.
     */
    private static final String ARG_PROGRESS = "ARG_PROGRESS";
    private static final String ARG_SELECTED_MEDIA_TYPE = "ARG_SELECTED_MEDIA_TYPE";

    @Bind(R.id.llCameraSettingsContainer)
    LinearLayout mCameraSettingsContainer; // Settings containers

    @Bind(R.id.cameraView)
    CameraGLView mCameraView;

    @Bind(R.id.pbRecordProgress)
    CustomProgressBar mRecordProgressBar;

    @Bind(R.id.btnBack)
    Button mCloseButton;

    @Bind(R.id.ivChangeCamera)
    ImageButton mConfigChangeCamera;

    @Bind(R.id.ivFlashMode)
    ImageButton mConfigFlashMode;

    @Bind(R.id.ivShowLastFrame)
    ImageButton mConfigLastFrame;

    @Bind(R.id.ivLastFrame)
    SquareImageView mLastFrameImageView;

    @Bind(R.id.tlVideoPhotoTabs)
    TabLayout mVideoPhotoTabs;

    @Bind(R.id.btnNext)
    Button mNextButton;

    @Bind(R.id.ibRecord)
    ImageButton mRecordingButton;

    @Bind(R.id.ibImportButton)
    ImageButton mImportButton;

    @Bind(R.id.ibTimerButton)
    ImageButton mTimerButton;

    @Bind(R.id.ivCountTimer)
    ImageView mCountImageView;

    @Bind(R.id.flTabContainer)
    FrameLayout mTabsContainer;

    @Bind(R.id.flSoundContainer)
    FrameLayout mSoundContainer;

    @Bind(R.id.ll_sound_pick_container)
    LinearLayout mPickSoundContainer;


    private Snackbar permissionSnackbar;
    /**
     * Wall-clock time of the last permission request; onRequestPermissionsResult compares it with
     * the callback time to decide whether the denial was permanent.
     */
    private long permissionRequestTime;
    private View rootView;

    /**
     * True from startRecording until the video encoder reports the segment finished or startup
     * fails; while true, camera switching, flash and overlay toggles are ignored.
     */
    private boolean recording;
    private boolean lastFrameVisible;
    /**
     * Wall-clock milliseconds; stopRecording compares them with minRecordDurationMs, and their
     * difference is reported with processing errors.
     */
    private long recordStartTime, recordStopTime;
    /**
     * Path of the segment being recorded; read again when the video encoder finishes.
     */
    private String currentOutputPath;
    /**
     * Only "off" and "torch" are produced; the value is passed straight to the camera view.
     */
    private String flashMode = "off";
    private int cameraId;
    private boolean flashAvailable;

    private RecordedFilesStorageHelper recordedFilesStorage;
    /**
     * Set when Next is pressed while a transformation is still running, or after a photo is
     * converted; the transformation success callback then continues to prepareSelectedSound once
     * nothing is processing.
     */
    private boolean readyForFilters = false;
    private boolean soundFragmentVisible = false;
    private ProgressDialog progressDialog;
    private FFmpegTransformationHelper transformationHelper;
    /**
     * Set when a new track is chosen; only the first successful load after that opens the sound
     * editor, later successful loads leave it as it is.
     */
    private boolean awaitingSoundLoad = true;
    /**
     * Total recorded milliseconds, mirrored from the progress bar listener and kept across
     * recreation. Reaching 10 000 blocks further recording, and the value sets the length of the
     * trimmed soundtrack.
     */
    private long recordedDurationMs = 0;
    private SoundViewFragment soundFragment;
    private String selectedSoundPath;
    /**
     * Trimmed soundtrack handed to FiltersActivity; reset to null on every prepareSelectedSound
     * and set only when trimming succeeds and the file exists.
     */
    private String recordedAudioPath;
    private SoundSelectionViewHelper soundSelectionHelper;
    private boolean videoDisabled;
    private String disableVideoMessage;

    private static final int MSG_SHOW_RECORD_TIP = 0;
    // Minimum time between start and stop of a recording
    private final long minRecordDurationMs = 66;

    /**
     * Non-null only between startRecording and a completed stopRecording; it is set to null after
     * stopping, so later stops, such as from onPause, find nothing to stop.
     */
    private MediaMuxerWrapper muxer;

    /**
     * Created anew on each timer press and null until the first one.
     */
    private CountDownTimerWrapper countDownTimer;

    /**
     * Shared by the video and audio encoders; only video encoder events attach or detach the
     * camera view's encoder and complete a segment, so audio encoder events are only logged.
     */
    private final MediaEncoder.MediaEncoderListener encoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            Log.v(TAG, "onPrepared encoder=" + encoder);
            if (encoder instanceof MediaVideoEncoder) {
                // The camera view needs the video encoder to pass camera frames into the
                // recording.
                mCameraView.setVideoEncoder((MediaVideoEncoder) encoder);
            }
        }

        @Override
        public void onStopped(final MediaEncoder encoder) {
            Log.v(TAG, "onStopped encoder=" + encoder);
            if (encoder instanceof MediaVideoEncoder) {
                // Removes the encoder from the view once it has stopped.
                mCameraView.setVideoEncoder(null);
            }
        }

        @Override
        public void onRecordingFinished(final MediaEncoder encoder) {
            Log.d(TAG, "onRecordingFinished encoder=" + encoder);
            if (encoder instanceof MediaVideoEncoder) {
                // The existence check only reports a missing file; processing goes ahead either
                // way, and recording is cleared and controls come back afterwards.
                verifyRecordedFile(currentOutputPath, "RecordVideo");
                processRecordedVideo(currentOutputPath);
                Log.d(TAG, "Recording finished " + currentOutputPath);
                recording = false;
                showRecordingControls();
                trackAction("Segment recorded");
            }

        }

    };

    /**
     * On success the saved JPEG becomes a video segment. The progress dialog opened in
     * handleRecordDown stays up until the conversion result arrives.
     */
    private FileSavedListener photoSavedListener = new FileSavedListener() {
        @Override
        public void onFileSaved(String fileName) {
            Log.d(TAG, "mFileSavedListener success: " + fileName);
            convertPhotoToVideo(fileName);
            showRecordingControls();
            verifyRecordedFile(fileName, "TakePhoto");
        }

        @Override
        public void onFileFailed(String error) {
            Log.d(TAG, "mFileSavedListener fail: " + error);
            // Closes the dialog opened by handleRecordDown, since no conversion will follow.
            progressDialog.dismiss();
            showRecordingControls();
            Toast.makeText(getContext(), R.string.error_while_taking_picture, Toast.LENGTH_SHORT).show();
            CrashlyticsHelper.logFileMissing(recordedFilesStorage.getCount(), "TakePhoto", TAG);
        }
    };

    /**
     * Reacts only in video mode: it reopens the sound editor when one exists and its loading was
     * not cancelled, and otherwise opens the audio picker.
     */
    private final View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SelectedMediaTypeHelper.isVideo()) {
                if (soundFragment != null && !soundFragment.isLoadingCancelled()) {
                    toggleSoundFragment(true);
                } else {
                    openAudioPicker();
                }
                trackAction("Music click");
            }

        }
    };

    private CountDownTimerWrapper.OnCountDownTimerWrapperListener countdownListener = new CountDownTimerWrapper.OnCountDownTimerWrapperListener() {
        @Override
        public void onTick(long secondsLeft) {
            // Maps remaining seconds to a digit image, for example 2 seconds left fails the first
            // two tests and shows countdown_3, 0 shows countdown_1, and 4 or more shows
            // countdown_5.
            if (secondsLeft < 1) {
                mCountImageView.setImageResource(R.drawable.ic_timer_countdown_1);
            } else if (secondsLeft < 2) {
                mCountImageView.setImageResource(R.drawable.ic_timer_countdown_2);
            } else if (secondsLeft < 3) {
                mCountImageView.setImageResource(R.drawable.ic_timer_countdown_3);
            } else if (secondsLeft < 4) {
                mCountImageView.setImageResource(R.drawable.ic_timer_countdown_4);
            } else {
                mCountImageView.setImageResource(R.drawable.ic_timer_countdown_5);
            }
        }

        @Override
        public void onFinish(boolean canceled) {
            // A canceled countdown gets the full controls back. A finished one passes false, which
            // keeps the settings hidden by showCountdownOverlay and hides the close button, and
            // then starts capture as if the record button had been pressed.
            restoreRecordingControls(canceled);
            if (!canceled) {
                handleRecordDown();
            }
        }

        @Override
        public void onStart() {
            showCountdownOverlay();
        }
    };

    /**
     * Created with the constructing thread's looper and used only to schedule hideSoundRunnable.
     */
    Handler uiHandler = new Handler();

    /**
     * Pauses the sound preview 10 000 ms after the editor starts or restarts playback;
     * startRecording removes it so playback during a segment is not cut off by a pending pause.
     */
    Runnable hideSoundRunnable = new Runnable() {
        @Override
        public void run() {
            soundFragment.pauseAudio();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: state: " + savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_camera, container, false);
        // Fills the @Bind fields and attaches the listeners through the generated binder; every
        // later use of those views depends on this running first.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated: state: " + savedInstanceState);

        recordedFilesStorage = SoloApp.getInstance().getRecordedFilesStorageHelper();
        transformationHelper = new FFmpegTransformationHelper(getContext());
        soundSelectionHelper = new SoundSelectionViewHelper(mPickSoundContainer);
        soundSelectionHelper.setClickListener(soundClickListener);

        // Order matters: remote config decides the initial mode, saved state can then override it,
        // and setupTabs reads the resulting mode to pick the starting tab.
        loadRemoteConfigs();
        // When remote config disables video, the screen starts in photo mode.
        SelectedMediaTypeHelper.setPhoto(videoDisabled);

        restoreState(savedInstanceState);

        setupRecordProgress();
        setupProgressDialog();
        setupTabs();
        setupCamera();
        requestCameraPermissions();

        // With the mode settled, the overlay, buttons and their visibility are reset and then
        // recomputed from whatever parts the storage already holds.
        resetRecordingState();
        restoreRecordingControls(true);

        Log.d(TAG, "onActivityCreated: mMediaType isPhoto: " + SelectedMediaTypeHelper.isPhotoSelected());
    }

    /**
     * With saved state, progress and mode come back and any earlier SoundViewFragment is removed,
     * because this instance's soundFragment field starts null and would not track it. Without
     * saved state the app data is cleared, so a fresh screen starts with no parts.
     */
    private void restoreState(Bundle savedInstanceState) {
        Log.d(TAG, "restoreState: " + savedInstanceState);
        if (savedInstanceState != null) {
            recordedDurationMs = savedInstanceState.getLong(ARG_PROGRESS, 0);
            boolean isPhoto = savedInstanceState.getBoolean(ARG_SELECTED_MEDIA_TYPE, false);
            SelectedMediaTypeHelper.setPhoto(isPhoto);
            if (isAdded()) {
                ((BaseActivity) getActivity()).removeFragmentByTag("SoundViewFragment");
            }
        } else {
            SoloApp.getInstance().clearData(true);
        }
    }

    private void requestCameraPermissions() {
        // Controls are enabled only if camera, audio and storage are all granted already;
        // otherwise they stay disabled and an asynchronous request starts, answered in
        // onRequestPermissionsResult.
        setControlsEnabled(requestPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * The record and timer buttons also depend on canPerformRecording, so a used-up 10 000 ms
     * budget keeps them disabled even with every permission. Enabling also schedules the record
     * tip 300 ms later.
     */
    private void setControlsEnabled(boolean enable) {
        if (enable) {
            setButtonEnabled(mConfigChangeCamera, true);
            setButtonEnabled(mConfigFlashMode, true);
            setButtonEnabled(mTimerButton, canPerformRecording());
            setButtonEnabled(mRecordingButton, canPerformRecording());
            showToolTipDelayed(300);
        } else {
            setButtonEnabled(mConfigChangeCamera, false);
            setButtonEnabled(mConfigFlashMode, false);
            setButtonEnabled(mRecordingButton, false);
            setButtonEnabled(mTimerButton, false);
        }
    }

    /**
     * Returns true when none of the permissions is denied. Otherwise it starts an asynchronous
     * request with code 1, records the time for isPermanentlyDenied, and returns false.
     */
    private boolean requestPermissions(String... permissions) {
        boolean granted = !PermissionsHelper.hasMissingPermissions(getContext(), permissions);
        if (!granted) {
            permissionRequestTime = System.currentTimeMillis();
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }
        return granted;
    }

    /**
     * Only camera and storage are required to enable controls. A missing audio permission just
     * shows a toast, and startRecording then records video without an audio encoder. When
     * isPermanentlyDenied reports a quick denial, the snackbar action opens app settings instead of
     * asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called");
        if (PermissionsHelper.hasAllPermissions(getContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setControlsEnabled(true);
            warnAudioPermissionDenied();
        } else {
            boolean showSettingsButton = PermissionsHelper.isPermanentlyDenied(permissionRequestTime, System.currentTimeMillis());
            // Checks run from the combined case to the single ones, so denying both camera and
            // storage shows one combined message rather than only the camera one.
            if (PermissionsHelper.isPermissionDenied(getContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionSnackbar(showSettingsButton, getString(R.string.permission_message_camera_and_storage));
            } else if (PermissionsHelper.isPermissionDenied(getContext(), Manifest.permission.CAMERA)) {
                showPermissionSnackbar(showSettingsButton, getString(R.string.permission_message_camera));
            } else if (PermissionsHelper.isPermissionDenied(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionSnackbar(showSettingsButton, getString(R.string.permission_message_storage));
            }
        }
    }

    private void warnAudioPermissionDenied() {
        if (PermissionsHelper.isPermissionDenied(getContext(), Manifest.permission.RECORD_AUDIO)){
            Toast.makeText(getContext(), R.string.audio_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismisses a visible snackbar first so only one is shown. The allow action asks again only
     * for camera and storage; audio is not requested from here.
     */
    private void showPermissionSnackbar(final boolean showSettingsPage, String rationale) {
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }
        if (rootView != null) {
            permissionSnackbar = Snackbar.make(rootView, rationale, Snackbar.LENGTH_LONG)
                    .setAction(showSettingsPage ? R.string.button_settings_title : R.string.button_allow_title,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (showSettingsPage) {
                                        PermissionsHelper.openAppSettings(getActivity());
                                    } else {
                                        requestPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    }
                                }
                            });
            permissionSnackbar.show();
        }
    }

    private void loadRemoteConfigs() {
        videoDisabled = RemoteConfigManager.isDisableVideo(getContext());
        disableVideoMessage = RemoteConfigManager.getDisableVideoMessage(getContext());
    }

    private void showToolTipDelayed(long delay) {
        // The flag is stored per activity class name. Pending messages are removed first, so
        // repeated enabling, as in onResume and a permission result, schedules only one tip.
        boolean showToolTip = PreferenceManager.getShowTips(getActivity(), getActivity().getClass().getSimpleName());
        if (showToolTip) {
            tooltipHandler.removeMessages(MSG_SHOW_RECORD_TIP);
            tooltipHandler.sendEmptyMessageDelayed(MSG_SHOW_RECORD_TIP, delay);
        }
    }

    private void showRecordTip() {
        if (isAdded()) {
            ((BaseActivity) getActivity()).showTooltip(mRecordingButton, getString(R.string.tips_record_button), null);
            // The flag is cleared after showing, so the tip appears once per activity class.
            PreferenceManager.setShowTips(getActivity(), getActivity().getClass().getSimpleName(), false);
        }
    }

    /**
     * Message MSG_SHOW_RECORD_TIP shows the record tip. isAdded inside showRecordTip guards
     * against the delayed message arriving after detach.
     */
    private Handler tooltipHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_RECORD_TIP: {
                    showRecordTip();
                    break;
                }
                default:
                    break;
            }
        }
    };

    private void setupCamera() {
        // The front camera is preferred, and the switch button's selected state marks the front
        // camera.
        cameraId = findFrontCameraId();
        mConfigChangeCamera.setSelected(true);
        mCameraView.setVideoSize(480, 640);
        mCameraView.setFlashMode(flashMode);
        mCameraView.setCameraId(cameraId);
    }

    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Buffering...");
        progressDialog.setIndeterminate(false);
        // Not cancelable by the user; each path that shows it is responsible for dismissing it,
        // for example goToFilters or a failure callback.
        progressDialog.setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mirrors restoreState: recorded progress and the photo or video mode survive recreation.
        outState.putLong(ARG_PROGRESS, recordedDurationMs);
        outState.putBoolean(ARG_SELECTED_MEDIA_TYPE, SelectedMediaTypeHelper.isPhotoSelected());
    }

    /**
     * The helpers also update flashAvailable.
     * Flash is reset to off on every switch, and switching is ignored while recording.
     */
    @OnClick(R.id.ivChangeCamera)
    public void onClickConfigChangeCamera(View v) {
        if (!recording) {
            // The current id alone decides the direction; the helpers also set flashAvailable for
            // the new camera.
            if (cameraId == CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = useBackCamera();
                v.setSelected(false);
                Log.d(TAG, "Back camera selected");
                trackAction("Camera switched to back");
            } else {
                cameraId = findFrontCameraId();
                Log.d(TAG, "Front camera selected");
                v.setSelected(true);
                trackAction("Camera switched to front");
            }
            mCameraView.setCameraId(cameraId);
            flashMode = "off";
            updateFlashMode();
        }
    }

    @OnClick(R.id.ivFlashMode)
    public void onClickConfigFlashMode(View view) {
        // Flash toggles only on a camera where flashAvailable is true and only between off and
        // torch; any other value is left as it is.
        if (!recording && flashAvailable) {
            if (flashMode.equalsIgnoreCase("off")) {
                flashMode = "torch";
            } else if (flashMode.equalsIgnoreCase("torch")) {
                flashMode = "off";
            }
            updateFlashMode();
        }
    }

    @OnClick(R.id.ivShowLastFrame)
    public void onClickConfigShowLastFrame(View v) {
        if (!recording) {
            lastFrameVisible = !lastFrameVisible;
            updateLastFrameOverlay();
        }
    }

    /**
     * Shows the last grabbed frame at half opacity over the preview. INVISIBLE keeps the overlay's
     * space in the layout. Each call also logs an on or off action, including calls made by
     * resets.
     */
    private void updateLastFrameOverlay() {

        if (lastFrameVisible) {
            mLastFrameImageView.setVisibility(View.VISIBLE);
            mLastFrameImageView.setAlpha(0.5f);
            mConfigLastFrame.setSelected(true);
            trackAction("Overlay ON");
        } else {
            mLastFrameImageView.setVisibility(View.INVISIBLE);
            mConfigLastFrame.setSelected(false);
            trackAction("Overlay OFF");
        }
    }

    private void updateFlashMode() {

        // The selected state of the flash button follows the mode before the camera view is told.
        if ("off".equalsIgnoreCase(flashMode)) {
            mConfigFlashMode.setSelected(false);
            trackAction("Flash OFF");
        } else if ("torch".equalsIgnoreCase(flashMode)) {
            mConfigFlashMode.setSelected(true);
            trackAction("Flash ON");
        }

        mCameraView.setFlashMode(flashMode);
    }

    @OnTouch(R.id.ibRecord)
    public boolean onRecordTouch(View view, MotionEvent event) {
        // A refused press is consumed so the button does nothing; an allowed press returns false
        // and lets the button show its pressed state.
        boolean consumeEvent = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (!canPerformRecording()) {
                    consumeEvent = true;
                } else {
                    handleRecordDown();
                }
                break;
            }
            // Any release stops the segment; the progress bar also sends a synthetic ACTION_UP
            // through here when the budget runs out.
            case MotionEvent.ACTION_UP:
                handleRecordUp();
                break;
        }
        return consumeEvent;
    }

    /**
     * Allows recording while under 10 000 ms and memory is not low. The low-memory branch shows a
     * dialog and logs on every call, including the calls from restoreRecordingControls and
     * setControlsEnabled.
     */
    private boolean canPerformRecording() {
        boolean canPerform;
        if (recordedDurationMs >= 10000L) {
            Log.d(TAG, "canPerformRecording Can't record: max video duration reached");
            canPerform = false;
        } else if (Utils.isLowMemory(getActivity())) {
            ((BaseActivity) getActivity()).showNotEnoughMemoryDialog();
            CrashlyticsHelper.logException(new RuntimeException("Not enough memory to record video."));
            CrashlyticsHelper.logLowMemory(getActivity(), VideoType.RECORDED);
            canPerform = false;
        } else {
            canPerform = true;
        }
        return canPerform;
    }

    private void handleRecordUp() {
        Log.d(TAG, "cameraAction up");
        stopRecording();
    }

    /**
     * Controls are disabled first. In video mode a second press while recording is ignored; in
     * photo mode the dialog opens and a .jpg named after the current segment count is captured.
     */
    private void handleRecordDown() {
        hideRecordingControls();
        if (SelectedMediaTypeHelper.isVideo()) {
            if (!recording) {
                Log.d(TAG, "downAction takeVideo");
                startRecording();
                recordStartTime = System.currentTimeMillis();
            }
        } else {
            Log.d(TAG, "downAction takePhoto");
            ((BaseActivity) getActivity()).showDialog(progressDialog);
            String photoFile = createOutputFilePath(".jpg");
            mCameraView.takePicture(photoFile, photoSavedListener);
        }
    }

    @OnClick(R.id.btnBack)
    public void onCloseClick(View view) {
        // During a countdown, close only cancels the timer; otherwise it offers to delete recorded
        // parts, or says there are none.
        if (countDownTimer != null && countDownTimer.isRunning()) {
            countDownTimer.cancel();
        } else {
            if (recordedFilesStorage.isAnyFilesRecorded()) {
                showDeleteRecordsDialog(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                clearRecordedParts();
                                            }
                                        }
                        , null, null);
            } else {
                Toast.makeText(getContext(), R.string.no_recorded_files, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupRecordProgress() {
        // The bar's maximum equals the 10 000 ms recording cap checked in canPerformRecording.
        mRecordProgressBar.setMaxProgress(10000L);
        mRecordProgressBar.setUpdateTimeMS(10);
        mRecordProgressBar.setProgressColor(getResources().getColor(R.color.progress_color));
        mRecordProgressBar.setPauseBarWidth(getResources().getDimension(R.dimen.pause_bar_width));
        mRecordProgressBar.setPauseColor(getResources().getColor(R.color.pause_bar_color));
        // Restores progress saved across recreation before the listener is attached.
        mRecordProgressBar.setProgress(recordedDurationMs);
        mRecordProgressBar.setProgressChangeListener(new CustomProgressBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(CustomProgressBar customProgress, long newValue) {
                recordedDurationMs = newValue;
            }

            @Override
            public void onProgressFinished(CustomProgressBar customProgress) {
                // Stop recording
                mRecordingButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0));
            }
        });

    }

    @OnClick(R.id.btnNext)
    public void onNextClick(View view) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).disableButtonTemporarily(mNextButton);
        }
        // While the sound editor is open, this button acts as Done and closes it instead of moving
        // on.
        if (!soundFragmentVisible) {
            if (!recording) {
                hideRecordingControls();

                if (recordedFilesStorage.isAnyFilesRecorded()) {
                    ((BaseActivity) getActivity()).showDialog(progressDialog);
                    // With processing idle the flow moves on now; otherwise readyForFilters makes
                    // the transformation success callback continue later, and the dialog stays up
                    // until goToFilters.
                    if (!transformationHelper.isProcessing()) {
                        prepareSelectedSound();
                    } else {
                        readyForFilters = true;
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.no_recorded_files, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            toggleSoundFragment(false);
            trackAction("Music done click");
        }
    }

    private void setupTabs() {
        // Tab 0 is video and tab 1 is photo; the listener and showVideoMode/showPhotoMode rely on
        // these positions. The second addTab argument selects the tab matching the current mode.
        mVideoPhotoTabs.addTab(
                mVideoPhotoTabs.newTab().setText(R.string.video_tab_text),
                SelectedMediaTypeHelper.isVideo()
        );
        mVideoPhotoTabs.addTab(
                mVideoPhotoTabs.newTab().setText(R.string.photo_tab_text),
                SelectedMediaTypeHelper.isPhotoSelected()
        );
        mVideoPhotoTabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected : " + tab.getText());

                switch (tab.getPosition()) {
                    case 0:
                        selectVideoTab();
                        break;
                    case 1:
                        selectPhotoTab();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Moving to photo with parts recorded requires deleting them. The one-element array lets the
     * anonymous listeners share a flag; the dismiss listener runs after either button, so OK ends
     * in photo mode and cancel or any other dismissal returns to video.
     */
    private void selectPhotoTab() {
        if (recordedFilesStorage.isAnyFilesRecorded()) {
            final boolean[] selectPhoto = new boolean[]{false};
            showDeleteRecordsDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            selectPhoto[0] = true;
                                            clearRecordedParts();
                                        }
                                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectPhoto[0] = false;
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (selectPhoto[0]) {
                                showPhotoMode();
                            } else {
                                showVideoMode();
                            }
                        }
                    });
        } else {
            showPhotoMode();
        }
    }

    private void selectVideoTab() {
        // When video is disabled by remote config, the dialog can only be closed by its button,
        // which sends the screen back to photo mode.
        if (videoDisabled) {
            AlertDialog disableDialog = new AlertDialog.Builder(getContext())
                    .setMessage(disableVideoMessage)
                    .setPositiveButton(R.string.got_it_message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showPhotoMode();
                        }
                    })
                    .setCancelable(false)
                    .create();
            ((BaseActivity) getActivity()).showDialog(disableDialog);
        } else {
            showVideoMode();
        }
    }

    public void showPhotoMode() {
        // When tab 1 is already current, select() reports a reselection, which the listener
        // ignores, so calling this from the tab listener does not loop.
        mVideoPhotoTabs.getTabAt(1).select();
        SelectedMediaTypeHelper.setPhoto(true);
        soundSelectionHelper.setVisibility(View.INVISIBLE);
    }

    public void showVideoMode() {
        mVideoPhotoTabs.getTabAt(0).select();
        SelectedMediaTypeHelper.setPhoto(false);
        // The music picker is offered only before any part is recorded.
        soundSelectionHelper.setVisibility(recordedFilesStorage.isAnyFilesRecorded() ? View.INVISIBLE : View.VISIBLE);
    }

    private void goToFilters() {
        // The camera is paused before leaving; the trimmed audio path may be null when no
        // soundtrack was used.
        mCameraView.onPause();
        progressDialog.dismiss();
        readyForFilters = false;
        if (recordedFilesStorage.isEmpty()) {
            AnalyticsHelper.logEmptyRecordedFilesStorage(SelectedMediaTypeHelper.isPhotoSelected(), TAG);
        }
        Intent filterIntent = new Intent(getContext(), FiltersActivity.class);
        filterIntent.putExtra("ARG_RECORDED_AUDIO", recordedAudioPath);
        startActivity(filterIntent);
        showRecordingControls();
        trackAction("Next click");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume:");

        // Controls follow current permissions on each resume; only camera and storage are
        // required.
        if (PermissionsHelper.hasAllPermissions(getContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            setControlsEnabled(true);
            warnAudioPermissionDenied();
        } else {
            setControlsEnabled(false);
        }

        mCameraView.onResume();

        if (resetOnResume) {
            clearRecordedParts();
            resetOnResume = false;
        }
        // Registration is guarded because resume can repeat; it is needed for onEvent to receive
        // grabbed frames.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause:");

        // An active segment is stopped before the camera pauses; the listener unregisters, and
        // countdown and sound preview stop.
        stopRecording();
        mCameraView.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (countDownTimer != null && countDownTimer.isRunning()) {
            countDownTimer.cancel();
        }
        if (soundFragment != null) {
            soundFragment.pauseAudio();
        }
    }

    /**
     * Output is named from the segment count. The video encoder is always created and the audio
     * encoder only with the audio permission; both are built on the muxer and not stored here. On
     * an IOException the recording flag reverts and controls return.
     */
    private void startRecording() {
        recording = true;
        Log.v(TAG, "startRecording:");
        try {
            currentOutputPath = createOutputFilePath(".mp4");
            muxer = new MediaMuxerWrapper(currentOutputPath);
            new MediaVideoEncoder(muxer, encoderListener, mCameraView.getVideoWidth(), mCameraView.getVideoHeight());
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                new MediaAudioEncoder(muxer, encoderListener);
            }
            muxer.prepare();
            muxer.startRecording();
            mRecordProgressBar.startProgress();
            if (soundFragment != null) {
                // The argument is true only when no segment has been stored yet.
                soundFragment.playAudio(recordedFilesStorage.isEmpty());
                uiHandler.removeCallbacks(hideSoundRunnable);
            }
        } catch (final IOException e) {
            Log.e(TAG, "startCapture:", e);
            recording = false;
            showRecordingControls();
        }
    }

    /**
     * A stop within minRecordDurationMs of the start is retried every 10 ms until the minimum has
     * passed; for example a release after 30 ms is first acted on at about 70 ms. Without an
     * active muxer only recordStopTime changes.
     */
    private void stopRecording() {
        recordStopTime = System.currentTimeMillis();
        if (recordStopTime - recordStartTime > minRecordDurationMs) {
            Log.v(TAG, "stopRecording:mMuxer=" + muxer);
            if (muxer != null) {
                muxer.stopRecording();
                mRecordProgressBar.pauseProgress();
                muxer = null;
                if (soundFragment != null) {
                    soundFragment.pauseAudio();
                }
            }
        } else {
            // Too soon after start, try again shortly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopRecording();
                }
            }, 10);
        }
    }

    private void convertPhotoToVideo(final String fileName) {
        // The video file takes the same count-based name as the photo, with .mp4.
        final String videoFileName = createOutputFilePath(".mp4");
        FFMpegUtils.convertImageToVideo(getContext(), fileName,
                videoFileName, new FFMpegSimpleListener() {
                    @Override
                    public void onSuccess(String message) {
                        Log.d(TAG, "convertImageToVideo success: ");
                        verifyRecordedFile(videoFileName, "convertImageToVideo");
                        processRecordedVideo(videoFileName);
                        // Setting readyForFilters here means a single photo goes on to sound
                        // preparation and filters as soon as its processing succeeds.
                        readyForFilters = true;
                        ((BaseActivity) getActivity()).showDialog(progressDialog);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(TAG, "convertImageToVideo onFail: " + message);
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Error while processing photo", Toast.LENGTH_SHORT).show();
                        // A failed conversion discards all recorded parts, not just this photo.
                        clearRecordedParts();
                        CrashlyticsHelper.logFfmpegError(TAG, "convertImageToVideo", fileName, videoFileName);
                    }
                });
    }

    private void processRecordedVideo(final String recordedFileName) {
        transformationHelper.transform(recordedFileName, new FFmpegTransformationHelper.FFmpegTransformationListener() {
            @Override
            public void onFail(String operation, String message) {
                Log.d(TAG, "mFFmpegTransformationHelper onFail operation: " + operation + " message: " + message);
                // Terminated operations, such as those ended by cancelAll in clearRecordedParts,
                // do not raise the error dialog.
                if (!"OPERATION_TERMINATED".equalsIgnoreCase(operation)) {
                    progressDialog.dismiss();
                    showProcessingError();
                }
            }

            @Override
            public void onReadyToUpload(RecordedFileModel model) {
                Log.d(TAG, "mFFmpegTransformationHelper onReadyToUpload model: " + model);
                uploadRecordedFile(model);
            }

            @Override
            public void onSuccess(RecordedFileModel model) {
                Log.d(TAG, "mFFmpegTransformationHelper onSuccess: model: " + model);
                // Queues a grab of the frame two before the end for the overlay, for example frame
                // 148 of 150; the result arrives in onEvent.
                SoloApp.getInstance().getJobManager().addJobInBackground(new GrabFramesByNumJob(
                        VideoType.RECORDED,
                        recordedFileName,
                        new int[]{model.getFramesCount()-2},
                        0));

                // Continues to filters only if Next was pressed earlier and no other
                // transformation is still running.
                if (readyForFilters && !transformationHelper.isProcessing()) {
                    prepareSelectedSound();
                }

            }
        });
    }

    /**
     * Delivered on the main thread. Only a non-recycled bitmap is shown, and the overlay's
     * visibility is then applied again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FrameGrabbedByNumEvent event) {
        Log.d(TAG, "FrameGrabbedByNumEvent onEvent: #" + event.getGrabbedFrame().getFrameNum());
        Bitmap lastFrame = event.getGrabbedFrame().getFrameBitmap();
        if (lastFrame != null && !lastFrame.isRecycled()) {
            mLastFrameImageView.setImageBitmap(lastFrame);
            updateLastFrameOverlay();
        }
    }

    /**
     * Writes a log entry and a segmentation record for the file's UUID, then queues the upload as
     * a background job.
     */
    private void uploadRecordedFile(RecordedFileModel model) {
        FileLogManager.writeLog(model.getFileUUID(), new LogModel("BeforeUpload2Server", new Date()));
        SegmentationLogHelper.create(SelectedMediaTypeHelper.isPhotoSelected(), model.getFileUUID());
        SoloApp.getInstance().getJobManager().addJobInBackground(new UploadVideoJob(model));
    }

    private String createOutputFilePath(String fileType) {
        // The count is zero-padded to three digits, for example a count of 7 gives
        // solo_in_007.mp4.
        String fileName = "solo_in_" + String.format("%03d", recordedFilesStorage.getCount()) + fileType;
        return Utils.getFilePath(getContext(), fileName);
    }

    /**
     * Sound loading is cancelled first. Audio is trimmed only in video mode with a picked path and
     * an existing sound fragment. The trim starts at the editor's start position and lasts
     * recordedDurationMs, for example 7500 ms for a 7.5 s recording. Every path ends in
     * goToFilters, and a failed trim continues without audio.
     */
    private void prepareSelectedSound() {
        Log.d(TAG, "prepareSelectedSound: ");
        recordedAudioPath = null;
        if (soundFragment != null) {
            soundFragment.setLoadingCancelled(true);
        }
        if (SelectedMediaTypeHelper.isVideo() && !TextUtils.isEmpty(selectedSoundPath) && soundFragment != null) {
            String fileExt = Utils.getFileExtension(selectedSoundPath);
            final String trimmedAudioFileName = Utils.getFilePath(getActivity(), "trimmedAudio." + fileExt);
            final String startTime = Utils.formatTime(soundFragment.getStartPos());
            final String durationTime = Utils.formatTime(recordedDurationMs);
            FFMpegUtils.trimAudio(getActivity(), selectedSoundPath,
                    startTime, durationTime, trimmedAudioFileName, new FFMpegSimpleListener() {
                        @Override
                        public void onSuccess(String message) {
                            Log.d(TAG, "trimAudio success ");
                            // The trimmed path is kept only when the output file exists; otherwise
                            // filters open without audio.
                            if (verifyRecordedFile(trimmedAudioFileName, "TrimmAudioFile_RecordingScreen")) {
                                recordedAudioPath = trimmedAudioFileName;
                            }
                            goToFilters();
                        }

                        @Override
                        public void onFailure(String message) {
                            Log.d(TAG, "trimAudio fail " + message);
                            goToFilters();
                        }
                    });
        } else {
            goToFilters();
        }
    }

    /**
     * Disables the surrounding controls but leaves the record button alone, so a press in progress
     * keeps working.
     */
    private void hideRecordingControls() {
        soundSelectionHelper.setVisibility(View.INVISIBLE);
        setButtonEnabled(mTimerButton, false);
        setButtonEnabled(mImportButton, false);
        setButtonEnabled(mConfigChangeCamera, false);
        setButtonEnabled(mConfigFlashMode, false);
        setViewEnabled(mCloseButton, false);
        setViewEnabled(mNextButton, false);
        soundSelectionHelper.setEnabled(false);
        TabLayoutUtils.setTabsEnabled(mVideoPhotoTabs, false);
    }

    private void showRecordingControls() {
        setButtonEnabled(mImportButton, true);
        setButtonEnabled(mConfigChangeCamera, true);
        setButtonEnabled(mConfigFlashMode, true);
        setViewEnabled(mCloseButton, true);
        setViewEnabled(mNextButton, true);
        soundSelectionHelper.setEnabled(true);
        TabLayoutUtils.setTabsEnabled(mVideoPhotoTabs, true);
        // Recomputes record and timer enablement and control visibility from the stored parts.
        restoreRecordingControls(true);
    }

    private void clearRecordedParts() {
        Log.d(TAG, "clearRecordedParts");
        // Pending transformations are cancelled before the app data is cleared, then the progress
        // bar and screen state are reset.
        transformationHelper.cancelAll();
        SoloApp.getInstance().clearData(true);
        mRecordProgressBar.resetProgress();
        trackAction("Reset");
        resetRecordingState();
    }

    /**
     * Clears the overlay image, hides Next and close, offers music again in video mode and
     * re-enables the record and timer buttons.
     */
    private void resetRecordingState() {
        readyForFilters = false;
        mLastFrameImageView.setImageBitmap(null);
        lastFrameVisible = false;
        updateLastFrameOverlay();
        mNextButton.setVisibility(View.INVISIBLE);
        mCloseButton.setVisibility(View.INVISIBLE);
        if (SelectedMediaTypeHelper.isVideo()) {
            soundSelectionHelper.setVisibility(View.VISIBLE);
        }
        setButtonEnabled(mRecordingButton, true);
        setButtonEnabled(mTimerButton, true);
    }

    /**
     * Picking the front camera sets flashAvailable false; without a front camera the back camera
     * is used and flash becomes available.
     */
    private int findFrontCameraId() {
        int cameraId;
        PackageManager pm = getContext().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            cameraId = CameraInfo.CAMERA_FACING_FRONT;
            flashAvailable = false;
        } else {
            cameraId = useBackCamera();
        }
        return cameraId;
    }

    private int useBackCamera() {
        flashAvailable = true;
        return CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Used by confirmExit to decide whether leaving needs confirmation.
     */
    public boolean hasRecordedFiles() {
        return recordedFilesStorage.isAnyFilesRecorded();
    }

    @OnClick(R.id.ibImportButton)
    public void onImportClick() {
        Log.d(TAG, "onImportClick");
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).disableButtonTemporarily(mImportButton);
        }
        // Importing replaces any recorded parts, so it asks for deletion first; the picker is
        // limited to 10 000 ms to match the recording cap.
        if (recordedFilesStorage.isAnyFilesRecorded()) {
            showDeleteRecordsDialog(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            clearRecordedParts();
                                            launchMediaPicker();
                                        }
                                    }
                    , null, null);
        } else {
            launchMediaPicker();
        }
    }

    private void launchMediaPicker() {
        if (soundFragment != null) {
            soundFragment.setLoadingCancelled(true);
        }

        Log.d(TAG, "startPickMediaActivity");
        Intent intent = new Intent(getContext(), MediaPickActivity.class);
        intent.putExtra("ARG_MEDIA_PICK_TYPE", MediaPickType.IMPORT);
        intent.putExtra("ARG_MAX_VIDEO_DURATION_MS", 10000);
        intent.putExtra("ARG_MINIMUM_VIDEO_DURATION_MS", 0);
        startActivity(intent);
        trackAction(SelectedMediaTypeHelper.isPhotoSelected() ? "Photo imported from camera roll" : "Video imported from camera roll");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult request: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        // Request code 112 matches openAudioPicker; other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 112) {
            setSoundTrack(data.getStringExtra("PARAM_TRACK"), data.getStringExtra("PARAM_TRACK_TEXT"));
        }
    }

    /**
     * The first track creates the sound editor with 10.0F and registers this fragment as its
     * listener; later tracks reload the existing editor. The dialog shown here is closed in
     * onLoadResult.
     */
    private void setSoundTrack(String trackPath, String trackTitle) {
        selectedSoundPath = trackPath;
        awaitingSoundLoad = true;
        soundSelectionHelper.setTrackTitle(trackTitle);
        ((BaseActivity) getActivity()).showDialog(progressDialog);
        if (soundFragment == null) {
            soundFragment = SoundViewFragment.newInstance(selectedSoundPath, true, 10.0F);
            soundFragment.setInteractionListener(this);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flSoundContainer, soundFragment, "SoundViewFragment");
            ft.commit();
        } else {
            soundFragment.loadFromFile(selectedSoundPath);
        }
    }

    /**
     * The flag also decides whether Next behaves as Done in onNextClick.
     */
    private void toggleSoundFragment(boolean showFragment) {
        Log.d(TAG, "showFragment fragmentType : " + showFragment);
        soundFragmentVisible = showFragment;
        updateNextButton(soundFragmentVisible);
        updateSoundContainer(soundFragmentVisible);
    }

    private void updateNextButton(boolean soundFragmentVisible) {
        if (soundFragmentVisible) {
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setText(R.string.btn_done_title);
        } else {
            mNextButton.setVisibility(View.GONE);
            mNextButton.setText(R.string.btn_next_title);
            // Closing the editor pauses its playback.
            soundFragment.pauseAudio();
        }
    }

    private void updateSoundContainer(boolean soundFragmentVisible) {
        Log.d(TAG, "replaceFragment " + soundFragmentVisible);
        if (soundFragmentVisible) {
            mSoundContainer.setVisibility(View.VISIBLE);
            // Opening the editor plays the track with mixing off and schedules the pause 10 000 ms
            // later, replacing any earlier schedule.
            soundFragment.setMixEnabled(false);
            soundFragment.playAudio(true);
            uiHandler.removeCallbacks(hideSoundRunnable);
            uiHandler.postDelayed(hideSoundRunnable, 10000L);
        } else {
            mSoundContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation only when parts exist or a segment is running; a running segment is
     * stopped before the dialog is shown.
     */
    public void confirmExit() {
        if (hasRecordedFiles() || recording) {
            if (recording) {
                stopRecording();
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.exit_dialog_title)
                    .setMessage(R.string.message_are_you_sure)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitCamera();
                        }
                    });

            ((BaseActivity) getActivity()).showDialog(dialogBuilder.create());
        } else {
            exitCamera();
        }
    }

    /**
     * Stops the countdown and sound preview, clears all parts and finishes the host activity.
     */
    private void exitCamera() {
        if (countDownTimer != null && countDownTimer.isRunning()) {
            countDownTimer.cancel();
        }
        if (soundFragment != null) {
            soundFragment.pauseAudio();
        }

        clearRecordedParts();
        getActivity().finish();
    }

    @OnClick(R.id.ibTimerButton)
    public void initTimer() {

        if (canPerformRecording()) {
            // Each press creates a new 5000 ms countdown whose listener shows the digits and
            // starts capture when it finishes.
            countDownTimer = new CountDownTimerWrapper(5000, countdownListener);
            countDownTimer.start();
        }
    }

    /**
     * Leaves only the close button visible so the countdown can be cancelled; the record button is
     * disabled until the countdown ends.
     */
    private void showCountdownOverlay() {
        mCountImageView.setVisibility(View.VISIBLE);
        mCameraSettingsContainer.setVisibility(View.INVISIBLE);
        mTabsContainer.setVisibility(View.INVISIBLE);
        mImportButton.setVisibility(View.INVISIBLE);
        mTimerButton.setVisibility(View.INVISIBLE);
        mNextButton.setVisibility(View.INVISIBLE);
        soundSelectionHelper.setVisibility(View.INVISIBLE);
        mCloseButton.setVisibility(View.VISIBLE);
        setButtonEnabled(mRecordingButton, false);
    }

    /**
     * With canceled true, visibility follows the storage: when empty Next and close hide and music
     * shows in video mode, otherwise Next and close show and music hides. With false, only close
     * is hidden, as capture is about to start.
     */
    private void restoreRecordingControls(boolean canceled) {
        mCountImageView.setVisibility(View.GONE);
        mCountImageView.setImageResource(R.drawable.ic_timer_countdown_5);
        boolean canRecord = canPerformRecording();
        setButtonEnabled(mRecordingButton, canRecord);
        setButtonEnabled(mTimerButton, canRecord);
        if (canceled) {
            if (recordedFilesStorage.isEmpty()) {
                mCloseButton.setVisibility(View.INVISIBLE);
                mNextButton.setVisibility(View.INVISIBLE);
                soundSelectionHelper.setVisibility(SelectedMediaTypeHelper.isVideo() ? View.VISIBLE : View.INVISIBLE);
            } else {
                mNextButton.setVisibility(View.VISIBLE);
                mCloseButton.setVisibility(View.VISIBLE);
                soundSelectionHelper.setVisibility(View.INVISIBLE);
            }
            mCameraSettingsContainer.setVisibility(View.VISIBLE);
            mTabsContainer.setVisibility(View.VISIBLE);
            mImportButton.setVisibility(View.VISIBLE);
            mTimerButton.setVisibility(View.VISIBLE);
        } else {
            mCloseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Marks the current editor's file as changed and cancels its loading before the picker opens;
     * the choice returns through onActivityResult with code 112.
     */
    private void openAudioPicker() {
        if (soundFragment != null) {
            soundFragment.setAudioFileChanged(true);
            soundFragment.setLoadingCancelled(true);
        }
        Intent pickAudio = new Intent(getActivity(), AudioPickActivity.class);
        startActivityForResult(pickAudio, 112);
    }

    @Override
    public void onLoadResult(boolean error, String message) {
        // Closes the dialog opened by setSoundTrack whether loading succeeded or failed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (!error) {
            if (awaitingSoundLoad) {
                toggleSoundFragment(true);
            }
            awaitingSoundLoad = false;
        } else {
            // A failed load closes the editor if open, clears the shown title and shows the
            // message.
            if (soundFragmentVisible) {
                toggleSoundFragment(false);
            }
            soundSelectionHelper.setTrackTitle(null);
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onChangeSoundRequested() {
        openAudioPicker();
        trackAction("Music change click");
    }

    @Override
    public void onRemoveSoundRequested() {
        // With no path, prepareSelectedSound skips trimming and filters open without audio.
        selectedSoundPath = null;
        soundSelectionHelper.setTrackTitle(null);
        trackAction("Music remove click");
    }

    @Override
    public void onFragmentResumed() {

    }

    @Override
    public void onMixChanged(boolean mixEnabled) {
    }

    @Override
    public void onSeekRequested(boolean withStart) {
        // Restarts the preview and resets the 10 000 ms auto-pause.
        Log.d(TAG, "onNeedRestart: ");
        if (soundFragment != null) {
            soundFragment.playAudio(true);
        }
        uiHandler.removeCallbacks(hideSoundRunnable);
        uiHandler.postDelayed(hideSoundRunnable, 10000L);
    }

    @Override
    public void onDragEnded() {
        Log.d(TAG, "onMoveViewPosition: ");
    }

    private void showProcessingError() {
        // Shown only while attached. Retry discards every recorded part, and the last segment's
        // duration is logged.
        if (isAdded()) {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.processing_error_dialog_title)
                    .setMessage(R.string.processing_error_dialog_message)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            clearRecordedParts();
                        }
                    })
                    .setCancelable(false)
                    .create();

            ((BaseActivity) getActivity()).showDialog(dialog);
            AnalyticsHelper.logRecordingError(getContext(), VideoType.RECORDED, recordStopTime - recordStartTime);

        }
    }

    /**
     * A missing file is reported with the segment count and the operation name; the result tells
     * callers whether to use the file.
     */
    private boolean verifyRecordedFile(String fileName, String operation) {
        boolean result = Utils.fileExists(fileName);
        if (!result) {
            CrashlyticsHelper.logFileMissing(recordedFilesStorage.getCount(), operation, TAG);
        }
        return result;
    }

    /**
     * Requires the host to be a CameraActivity; does nothing while detached.
     */
    public void trackAction(String action) {
        if (getActivity() != null) {
            ((CameraActivity) getActivity()).logCaptureEvent(action);
        }
    }

    /**
     * Any of the listeners may be null, in which case that button or dismissal only closes the
     * dialog.
     */
    public void showDeleteRecordsDialog(DialogInterface.OnClickListener positiveButtonClick,
                                        DialogInterface.OnClickListener negativeButtonClick,
                                        DialogInterface.OnDismissListener dismissListener) {

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_records_dialog_title)
                .setMessage(R.string.message_are_you_sure)
                .setPositiveButton(android.R.string.ok, positiveButtonClick)
                .setNegativeButton(android.R.string.cancel, negativeButtonClick)
                .setOnDismissListener(dismissListener)
                .create();
        ((BaseActivity) getActivity()).showDialog(dialog);
    }

    /**
     * Enabling goes through the host activity and does nothing while detached.
     */
    private void setButtonEnabled(ImageButton button, boolean isEnabled) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).setViewEnabled(button, isEnabled);
        }
    }

    private void setViewEnabled(View view, boolean isEnabled) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).setViewEnabled(view, isEnabled);
        }
    }
}
