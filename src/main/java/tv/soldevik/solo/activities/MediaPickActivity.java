/*
 * Lets the user pick one photo or video from device storage, preview it and, for a video, choose a
 * trimmed range, then turns the choice into a video file. Storage permission gates a MediaStore
 * cursor loader that fills a grid. Selecting an item probes the file and sets up the GL preview
 * and the trim strip, whose markers drive the shared startFrame, endFrame, startMs and endMs
 * fields. Done runs an asynchronous chain (record or snapshot, optional audio merge, FFmpeg
 * conversion). For IMPORT it ends in an upload job and the filters screen; for UPLOAD it ends in a
 * result intent. pickType, read once in onCreate, chooses between these branches throughout.
 */
package tv.soldevik.solo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.adapters.MediaItemAdapter;
import tv.soldevik.solo.adapters.SelectableAdapter;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.FrameGrabbedByNumEvent;
import tv.soldevik.solo.helpers.FFmpegTransformationHelper;
import tv.soldevik.solo.helpers.PermissionsHelper;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.helpers.analytics.AnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.jobs.GrabFramesByNumJob;
import tv.soldevik.solo.jobs.UploadVideoJob;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.model.MediaItem;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.MediaUtils;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.MarkerView;
import tv.soldevik.solo.view.ScrollableGLSurfaceView;
import tv.soldevik.solo.view.TrimVideoView;

public class MediaPickActivity extends BaseActivity {

    public static final String TAG = MediaPickActivity.class.getSimpleName();
    //Flag for an action to clear data when Import Screen is active
    public static boolean sClearFilesPending = true;

    //Views
    @Bind(R.id.rvMediaItemsList)
    RecyclerView mMediaItemsRecyclerView;
    @Bind(R.id.tvNoMediaItems)
    TextView mNoItemsTextView;
    @Bind(R.id.vTrimVideoView)
    TrimVideoView mTrimVideoView;
    @Bind(R.id.tvControlPhotoTitle)
    TextView mPhotoTitleTextView;
    @Bind(R.id.tvControlVideoTitle)
    TextView mVideoTitleTextView;
    @Bind(R.id.flPreviewContainer)
    FrameLayout mPreviewContainer;
    @Bind(R.id.ibMediaPickDone)
    ImageButton mDoneButton;
    @Bind(R.id.ibMediaPickCancel)
    ImageButton mCancelButton;
    @Bind(R.id.rlMediaPickActivityRoot)
    View mRootView;

    /**
     * Created lazily by ensureVideoView on the first preview and kept for the activity's life; it
     * is null until then, so the lifecycle methods check it.
     */
    private ScrollableGLSurfaceView videoView;
    private FFmpegTransformationHelper transformHelper;
    private ProgressDialog progressDialog;
    private RecordedFilesStorageHelper filesStorage;

    private Snackbar permissionSnackbar;
    /**
     * Read from intent extras in onCreate; maxDurationMs also caps the trim window in frames, both
     * in setEndFrame and in the trim view.
     */
    private int minDurationMs, maxDurationMs;
    /**
     * These three flags together decide whether Done is enabled, through updateDoneButton.
     */
    private boolean hasMediaItems;
    private boolean storagePermissionGranted;
    private boolean previewReady;
    private Toast toast;

    /**
     * Time when user was asked for permission. If user in the time of dialog shown
     * pressed "Never ask" option this time will be much more than just duration of the dialog show.
     */
    private long permissionRequestTime;

    /**
     * Passed to requestPermissions; onRequestPermissionsResult ignores the code and re-checks the
     * actual permission state instead.
     */
    private final int requestCodePermissions = 999;

    /* default selected item position */
    private final int initialPosition = 0;

    //loader's arguments
    private final String loaderUriKey = "loader_extra_uri";
    /**
     * Keys under which requestMedia packs the query into the loader Bundle and onCreateLoader
     * reads it back; both sides must use the same constants.
     */
    private final String loaderProjectionKey = "loader_extra_project";
    private final String loaderSelectionKey = "LOADER_EXTRA_SELECTION";
    private final String loaderSelectionArgsKey = "LOADER_EXTRA_SELECTION_ARGS";

    private final String stateSelectedItemKey = "STATE_ARG_SELECTED_ITEM";

    /**
     * Formatted with the minimum in seconds as a float, e.g. minDurationMs 3000 gives "3.0 sec";
     * the long message takes whole minutes.
     */
    private final String shortVideoMessage = "Sorry, this video is too short. Please, select video at least %.1f sec";
    private final String longVideoMessage = "Sorry, this video is too long. Please, select video shorter than %d min";

    /**
     * Builds a CursorLoader from the Bundle made by requestMedia and hands the first result to
     * bindMediaData.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Log.d(TAG, "onCreateLoader");
            Uri uri = Uri.parse(args.getString(loaderUriKey));
            String[] projection = args.getStringArray(loaderProjectionKey);
            // Newest items come first, so grid position 0 is the most recently added file.
            String order = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
            String selection = args.getString(loaderSelectionKey);
            String[] selectionArgs = args.getStringArray(loaderSelectionArgsKey);
            return new CursorLoader(MediaPickActivity.this, uri, projection, selection, selectionArgs, order);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.d(TAG, "onLoadFinished mMediaItemsList: " + mediaItems);
            // Only the first delivered cursor is bound; later deliveries leave the existing list
            // and adapter as they are.
            if (mediaItems == null) {
                bindMediaData(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Log.d(TAG, "onLoaderReset mMediaItemsList: " + mediaItems);
        }
    };

    /**
     * Index of the last item whose preview passed all checks. It is restored from saved state and
     * used to roll back the grid highlight when a new pick fails; starting at 0 makes the first
     * item preview after loading.
     */
    public int selectedPosition = 0;
    private List<MediaItem> mediaItems = null;
    private MediaItemAdapter mediaAdapter;
    private MediaPickType pickType;
    private String selectedFilePath;
    /**
     * Current marker span in frames, set by setupTrimView and onFramesCountChanged and used to
     * keep the span when the start marker moves.
     */
    public int framesCount;
    /**
     * Receives the result of takePhoto: success continues into image-to-video conversion, while
     * failure shows a toast, hides the progress dialog and logs the storage count.
     */
    private FileSavedListener mFileSavedListener = new FileSavedListener() {
        @Override
        public void onFileSaved(String fileName) {
            Log.d(TAG, "mFileSavedListener success: " + fileName);
            MediaPickActivity.this.onPhotoSaved(fileName);
            checkFileExists(fileName, "TakePhoto");
        }

        @Override
        public void onFileFailed(String error) {
            Log.d(TAG, "mFileSavedListener fail: " + error);
            Toast.makeText(MediaPickActivity.this, R.string.error_while_taking_picture, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            CrashlyticsHelper.logFileMissing(filesStorage.getCount(), "TakePhoto", TAG);
        }
    };
    /**
     * These crop fields are captured when recording starts; trimAudio cuts the audio to the same
     * window and error logging reports the duration.
     */
    private String croppedVideoPath;
    private int cropStartMs;
    private int cropDurationMs;
    /**
     * Tapping the preview toggles between pause and playback.
     */
    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "Preview onClick");
            if (videoView.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start(false);
            }
        }
    };
    /**
     * Translates trim-strip marker moves into the shared frame window and keeps the preview's play
     * range in step.
     */
    private TrimVideoView.OnMarkerPositionChangeListener markerListener = new TrimVideoView.OnMarkerPositionChangeListener() {
        @Override
        public void onStartFrameChanged(int startFrame) {
            Log.d(TAG, "onStartFrameChange " + startFrame);
            // Moving the start marker shifts the whole window while keeping its span; for example,
            // start 100 with span 300 gives end 400 before clamping.
            setFrameRange(startFrame, framesCount + startFrame);
            // Uses the clamped field rather than the raw argument, so an out-of-range marker still
            // shows a valid frame.
            videoView.showFrame(MediaPickActivity.this.startFrame);
            videoView.setPlayRange(startMs, endMs);
        }

        @Override
        public void onFramesCountChanged(int framesCount) {
            Log.d(TAG, "onFramesCountChange " + framesCount);
            MediaPickActivity.this.framesCount = framesCount;
            // A span change moves only the end, and setEndFrame clamps it both to the clip and to
            // the maximum range.
            setEndFrame(startFrame + framesCount);
            videoView.showFrame(endFrame);
            videoView.setEndPos(endMs);
        }

        @Override
        public void onMarkerPressed(MarkerView.MarkerType marker) {
            // The play state is remembered here so that onMarkerReleased resumes playback only if
            // it was running before the drag.
            wasPlaying = videoView.isPlaying();
            if (wasPlaying) {
                videoView.pause();
            }
            Log.d(TAG, "onDraggingStart " + marker + " wasPlaying: " + wasPlaying);
            if (marker == MarkerView.MarkerType.LEFT) {
                videoView.showFrame(startFrame);
            } else {
                videoView.showFrame(endFrame);
            }
        }

        @Override
        public void onMarkerReleased(MarkerView.MarkerType marker) {
            if (wasPlaying) {
                videoView.start(true);
            }
            Log.d(TAG, "onDraggingEnd " + marker + " wasPlaying: " + wasPlaying);
        }
    };
    /**
     * startFrame, endFrame, startMs and endMs form the selected window and should change only
     * through setStartFrame and setEndFrame, which keep them clamped and in step.
     */
    private int startFrame = 0;
    private int endFrame = 0;
    private int startMs, endMs;
    /**
     * totalFrames, frameRate and the video size are filled by fetchFileInfo; frameRate is the
     * divisor in every frame-to-millisecond conversion.
     */
    private int totalFrames = 0;
    private double frameRate = 0;
    private boolean wasPlaying = false;
    private int videoWidth, videoHeight;
    private int rotation;
    /**
     * Set when Done starts work and cleared by resetPickState and openFilters; a transformation
     * success opens the filters only while it is true.
     */
    private boolean processing;
    /**
     * Kept so that a new selection can cancel the previous thumbnail grab.
     */
    private GrabFramesByNumJob frameJob;

    /**
     * restoreState runs before applyPermissionState, which may start the loader whose results read
     * selectedPosition.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_media);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);
        restoreState(savedInstanceState);
        filesStorage = SoloApp.getInstance().getRecordedFilesStorageHelper();
        pickType = (MediaPickType) getIntent().getSerializableExtra("ARG_MEDIA_PICK_TYPE");
        // When the extras are missing, the defaults are a 10000 ms maximum and no minimum.
        maxDurationMs = getIntent().getIntExtra("ARG_MAX_VIDEO_DURATION_MS", 10000);
        minDurationMs = getIntent().getIntExtra("ARG_MINIMUM_VIDEO_DURATION_MS", 0);
        Log.d(TAG, "onCreate mediaType photo ? -" + SelectedMediaTypeHelper.isPhotoSelected() + " pickType: " + pickType +
                " minDuration: " + minDurationMs + " maxDuration: " + maxDurationMs);
        // If the permission is missing, a request is shown and applyPermissionState(false) only
        // sets the titles and keeps Done disabled; loading waits for onRequestPermissionsResult.
        applyPermissionState(checkStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        setupProgressDialog();
        transformHelper = new FFmpegTransformationHelper(this);
        // Done stays disabled until a preview has been built.
        setPreviewReady(false);
    }

    /**
     * Chooses the photo or video title and, once granted, starts the matching loader with
     * initLoader. UPLOAD then overrides both titles with the same text.
     */
    private void applyPermissionState(boolean granted) {
        if (SelectedMediaTypeHelper.isPhotoSelected()) {
            mPhotoTitleTextView.setVisibility(View.VISIBLE);
            mVideoTitleTextView.setVisibility(View.GONE);
            if (granted) {
                requestPhotos(false);
            }
        } else {
            mPhotoTitleTextView.setVisibility(View.GONE);
            mVideoTitleTextView.setVisibility(View.VISIBLE);
            if (granted) {
                requestVideos(false);
            }
        }
        if (pickType == MediaPickType.UPLOAD) {
            mPhotoTitleTextView.setText(R.string.select_background_title);
            mVideoTitleTextView.setText(R.string.select_background_title);
        }
        storagePermissionGranted = granted;
        updateDoneButton();
    }

    /**
     * Returns true if the permissions are already granted, otherwise requests them and returns false.
     */
    private boolean checkStoragePermission(String... permissions) {
        boolean result = true;
        if (PermissionsHelper.hasMissingPermissions(this, permissions)) {
            permissionRequestTime = System.currentTimeMillis();
            ActivityCompat.requestPermissions(this, permissions, requestCodePermissions);
            result = false;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionsHelper.hasAllPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            applyPermissionState(true);
        } else {
            final boolean permanentlyDenied = PermissionsHelper.isPermanentlyDenied(permissionRequestTime, System.currentTimeMillis());
            showPermissionSnackbar(permanentlyDenied);
        }
    }

    /**
     * Any visible snackbar is dismissed first so they do not stack. The action opens the app
     * settings when the permission is permanently denied, and otherwise asks again.
     */
    private void showPermissionSnackbar(final boolean permanentlyDenied) {
        if (permissionSnackbar != null && permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }
        permissionSnackbar = Snackbar.make(mRootView, R.string.permission_message_storage, Snackbar.LENGTH_LONG)
                .setAction(permanentlyDenied ? R.string.button_settings_title : R.string.button_allow_title,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (permanentlyDenied) {
                                    PermissionsHelper.openAppSettings(MediaPickActivity.this);
                                } else {
                                    checkStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                            }
                        });
        permissionSnackbar.show();
    }

    /**
     * Resolves the content uri to a file path. A missing file gives an error and a rollback to the
     * previously accepted item.
     */
    private void onMediaItemSelected(MediaItem item, int position) {
        selectedFilePath = MediaUtils.getFilePath(getContentResolver(), item.getUri());
        Log.d(TAG, "MediaItemSelected uri: " + item.getUri() + " path: " + selectedFilePath + " exist: " + new File(selectedFilePath).exists());
        if (new File(selectedFilePath).exists()) {
            showMediaPreview(item, position);
        } else {
            showError(getString(R.string.sorry_cant_open_this_file), true);
        }
    }

    private void showMediaPreview(MediaItem item, int position) {
        if (SelectedMediaTypeHelper.isPhotoSelected()) {
            showPhotoPreview(item, position);
        } else {
            showVideoPreview(item, position);
        }
    }

    /**
     * Rejects the clip if it cannot be probed, runs 60 s or longer, or is not longer than
     * minDurationMs. Only on success does it move selectedPosition and build the preview.
     */
    private void showVideoPreview(MediaItem item, int position) {
        boolean canPlay = fetchFileInfo(item, selectedFilePath);
        Log.d(TAG, "canPlay MediaItem: " + canPlay);
        if (canPlay) {
            //Tested video seems to be ok but may be longer than maximum
            double videoDuration = totalFrames / frameRate;
            final boolean videoLengthOk = videoDuration < 60.0;
            if (videoLengthOk) {
                // The comparison is strict; with minDurationMs 3000, a 2.5 s clip is rejected with
                // the "3.0 sec" message.
                final boolean videoLongEnough = videoDuration * 1000 > minDurationMs;
                if (videoLongEnough) {
                    selectedPosition = position;
                    setupVideoPreview(item, selectedFilePath);
                } else {
                    showError(String.format(this.shortVideoMessage, minDurationMs / 1000f), true);
                }
            } else {
                showError(String.format(this.longVideoMessage, 1), true);
            }
        } else {
            showError(getString(R.string.sorry_cant_open_this_file), true);
        }
    }

    /**
     * Cancelling the old toast means only the latest error is visible. On rollback the adapter
     * re-highlights selectedPosition, which still holds the last accepted item because the failed
     * pick never updated it.
     */
    private void showError(String errorText, boolean rollbackSelection) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, errorText, Toast.LENGTH_SHORT);
        toast.show();
        if (rollbackSelection) {
            mediaAdapter.selectPosition(selectedPosition, false);
        }
    }

    private void setupVideoPreview(MediaItem item, String realFileName) {
        // Clears the strip, then starts thumbnail grabbing before the rest. Frames arrive through
        // onEvent and are added to mTrimVideoView.
        mTrimVideoView.clearFrames();
        startFetchFramesJob(realFileName, totalFrames, rotation);
        ensureVideoView(false);
        configureFrameGrid(totalFrames, videoWidth, videoHeight, frameRate, rotation);
        videoView.setOnClickListener(previewClickListener);
        videoView.setVideoFilePath(item.getUri());
        updateVolume();
        // The initial window is the whole clip cut to maxDurationMs; for example, 900 frames at 30
        // fps with a 10000 ms limit gives frames 0–300 and 0–10000 ms.
        setFrameRange(0, totalFrames - 1);
        videoView.setPlayRange(startMs, endMs);
        // Playback starts on its own only while the activity is resumed.
        if (isActivityResumed()) {
            videoView.start(true);
        }
        setupTrimView();
        setPreviewReady(true);
    }

    /**
     * Only IMPORT previews play with sound; other pick types stay muted.
     */
    private void updateVolume() {
        if (pickType == MediaPickType.IMPORT) {
            videoView.setVolume(1.0f);
        } else {
            videoView.setVolume(0);
        }
    }

    /**
     * Requests eight thumbnails spread evenly over the clip. For example, total 900 gives step 112
     * and frames 1, 113, 225, … 785. Below 9 frames the step is 0 and all eight requests are frame
     * 1.
     */
    private void startFetchFramesJob(String fileName, int total, int rotation) {
        final int count = 8;
        int[] frames = new int[count];
        int step = (total - 1) / count;
        for (int i = 0; i < count; i++) {
            frames[i] = i * step + 1;
        }
        Log.d(TAG, "startFetchFramesJob total: " + total + " array: " + Arrays.toString(frames));
        // The previous selection's grab is cancelled before a new job is queued.
        if (frameJob != null)
            frameJob.cancelGrabbing();
        frameJob = new GrabFramesByNumJob(VideoType.IMPORTED, fileName, frames, rotation);
        SoloApp.getInstance().getJobManager().addJobInBackground(frameJob);
    }

    /**
     * Creates the preview only once, as a square as wide as the display, at index 0 of the
     * container so the other children sit above it. The photo flag takes effect only on that first
     * creation.
     */
    private void ensureVideoView(boolean photo) {
        if (videoView == null) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            videoView = new ScrollableGLSurfaceView(this, photo);
            videoView.setLayoutParams(new FrameLayout.LayoutParams(width, width));
            mPreviewContainer.addView(videoView, 0);
            videoView.setScrollEnabled(true);
            videoView.setZoomEnabled(true);
        }
    }

    /**
     * Hides the photo title, sizes the strip to the clip and sets its marker limit from
     * maxDurationMs; for example, 10000 ms at 30 fps allows 300 frames between markers.
     */
    private void setupTrimView() {
        mPhotoTitleTextView.setVisibility(View.GONE);
        mTrimVideoView.setVisibility(View.VISIBLE);
        mTrimVideoView.setTotalFrames(totalFrames);
        mTrimVideoView.setMaxFramesBetweenMarkers((int) (maxDurationMs * frameRate / 1000.0));
        mTrimVideoView.setStartFrame(startFrame);
        mTrimVideoView.setOnMarkerPositionChangeListener(markerListener);
        if (pickType == MediaPickType.UPLOAD) {
            // For UPLOAD the right marker cannot be dragged, so only the start moves and the span
            // stays fixed.
            mTrimVideoView.setRightMarkerDraggable(false);
        }
        // The span is read back from the view, so framesCount follows whatever the strip chose
        // after its limits were applied.
        framesCount = mTrimVideoView.getFramesCount();
    }

    /**
     * Clears the GL view before giving it the new source's geometry and timing; a photo is passed
     * as a single frame with frame rate 0 and no rotation.
     */
    private void configureFrameGrid(int totalFrames, int width, int height, double frameRate, int rotation) {
        videoView.clear();
        videoView.setTotalFramesCount(totalFrames);
        videoView.setFramesRotation(rotation);
        videoView.setInputSize(width, height);
        videoView.setFrameRate(frameRate);
    }

    /**
     * Probes the file in two stages: FFmpeg reads the frame count, frame rate and size, then the
     * media metadata gives the rotation. The result is true only if both stages succeed; if the
     * second stage fails, the fields from the first are already overwritten.
     */
    private boolean fetchFileInfo(MediaItem item, String realFileName) {
        FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(realFileName);
        try {
            frameGrabber.setFormat(Utils.getFileFormat(realFileName));
            frameGrabber.start();
            totalFrames = frameGrabber.getLengthInFrames();
            frameRate = frameGrabber.getFrameRate();
            videoWidth = frameGrabber.getImageWidth();
            videoHeight = frameGrabber.getImageHeight();
            // The grabber is released as soon as the header values are read, and also on the error
            // path.
            frameGrabber.release();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            Log.d(TAG, "FrameGrabber exception : " + e.getMessage());
            try {
                frameGrabber.release();
            } catch (FrameGrabber.Exception releaseException) {
                releaseException.printStackTrace();
            }
            return false;
        }
        Log.d(TAG, String.format("fetchFileInfo framesCount: %d  FPS: %.2f duration: %.3f sec", totalFrames, frameRate, totalFrames / frameRate));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, item.getUri());
            String strRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = parseRotation(strRotation);
            Log.d(TAG, "rotation " + rotation + " mime: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            retriever.release();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "MediaMetadataRetriever exception : " + ex.getMessage());
            try {
                retriever.release();
            } catch (Exception releaseException) {
                releaseException.printStackTrace();
            }
            return false;
        }
    }

    /**
     * A null or non-numeric value makes Integer.parseInt throw NumberFormatException, so rotation
     * falls back to 0; other values are normalized by Utils.normalizeRotation.
     */
    private int parseRotation(String strRotation) {
        int iRotation = 0;
        try {
            iRotation = Utils.normalizeRotation(Integer.parseInt(strRotation));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return iRotation;
    }

    /**
     * selectedPosition is set before the image loads. The failure and cancel callbacks are empty,
     * so nothing changes in those cases.
     */
    private void showPhotoPreview(MediaItem item, int position) {
        Log.d(TAG, "showPhotoPreview");
        selectedPosition = position;
        ImageLoader.getInstance().loadImage(item.getUri().toString(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Log.d(TAG, "showPhotoPreview bitmap: " + loadedImage + " w: " + loadedImage.getWidth() + " h: " + loadedImage.getHeight());
                // The preview is built only after the bitmap arrives, and Done is enabled at that
                // point.
                ensureVideoView(true);
                configureFrameGrid(1, loadedImage.getWidth(), loadedImage.getHeight(), 0, 0);
                videoView.setPhotoBitmap(loadedImage);
                setPreviewReady(true);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Every change to previewReady goes through here so that the Done button state follows it.
     */
    private void setPreviewReady(boolean state){
        previewReady = state;
        updateDoneButton();
    }

    private void requestPhotos(boolean restart) {
        Log.d(TAG, "requestPhotos");
        requestMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaUtils.IMAGE_ID_PROJECTION, "mime_type=?",
                MediaUtils.IMAGE_MIME_TYPES, restart);
    }

    private void requestVideos(boolean restart) {
        Log.d(TAG, "requestVideos");
        // The three placeholders are filled from VIDEO_MIME_TYPES in order.
        requestMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaUtils.VIDEO_ID_PROJECTION,
                "mime_type in ( ? , ? , ? )", MediaUtils.VIDEO_MIME_TYPES, restart);
    }

    /**
     * Both media types share loader id 0. restartLoader discards the old loader and runs the new
     * query, while initLoader reuses an existing loader and its data if one is present.
     */
    private void requestMedia(Uri uri, String[] projection, String condition, String[] args, boolean restart) {
        Log.d(TAG, "requestMedia uri: " + uri + " restart " + restart);
        Bundle bundle = new Bundle();
        bundle.putStringArray(loaderProjectionKey, projection);
        bundle.putString(loaderUriKey, uri.toString());
        bundle.putString(loaderSelectionKey, condition);
        bundle.putStringArray(loaderSelectionArgsKey, args);
        if (restart) {
            getSupportLoaderManager().restartLoader(0, bundle, loaderCallbacks);
        } else {
            getSupportLoaderManager().initLoader(0, bundle, loaderCallbacks);
        }
    }

    /**
     * A null or empty cursor shows the no-items view and leaves mediaItems null, so a later cursor
     * can still be bound.
     */
    private void bindMediaData(Cursor cursor) {
        Log.d(TAG, "bindData cursor " + cursor);
        if (cursor != null && cursor.getCount() > 0) {
            showMediaList();
            mediaItems = cursorToMediaItems(cursor);

            mediaAdapter = new MediaItemAdapter(mediaItems, new SelectableAdapter.OnItemClickListener<MediaItem>() {
                @Override
                public void onItemClick(MediaItem item, int position) {
                    // Tapping the item that is already selected is ignored. Otherwise the
                    // highlight moves at once and is rolled back by showError if the pick fails.
                    if (position != mediaAdapter.getSelectedPosition()) {
                        mediaAdapter.selectPosition(position, false);
                        onMediaItemSelected(item, position);
                    }
                }
            });
            mMediaItemsRecyclerView.setHasFixedSize(true);
            mMediaItemsRecyclerView.setLayoutManager(new GridLayoutManager(this, 5));
            mMediaItemsRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mMediaItemsRecyclerView.setAdapter(mediaAdapter);
            // Runs 10 ms later on the main thread, after the adapter is set, to highlight and
            // preview the saved position. selectedPosition must be a valid index into mediaItems.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mediaAdapter.selectPosition(selectedPosition, false);
                    MediaPickActivity.this.onMediaItemSelected(mediaItems.get(selectedPosition), selectedPosition);
                }
            }, 10);
        } else {
            showNoMediaItems();
        }
    }

    /**
     * Keeps the cursor order, which is newest first, and chooses the uri builder per row from the
     * current media type.
     */
    private List<MediaItem> cursorToMediaItems(Cursor cursor) {
        Log.d(TAG, "cursorToMediaItems");
        List<MediaItem> result = null;
        if (cursor != null) {
            result = new ArrayList<>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Uri uri;
                if (SelectedMediaTypeHelper.isPhotoSelected()) {
                    uri = MediaUtils.getImageUri(cursor);
                } else {
                    uri = MediaUtils.getVideoUri(cursor);
                }
                result.add(new MediaItem(uri));
            }
        }
        return result;
    }

    private void showMediaList() {
        mNoItemsTextView.setVisibility(View.GONE);
        mMediaItemsRecyclerView.setVisibility(View.VISIBLE);
        hasMediaItems = true;
        updateDoneButton();
    }

    private void showNoMediaItems() {
        mNoItemsTextView.setVisibility(View.VISIBLE);
        mMediaItemsRecyclerView.setVisibility(View.GONE);
        hasMediaItems = false;
        updateDoneButton();
    }

    /**
     * Done is enabled only with storage permission, a non-empty list and a built preview.
     */
    private void updateDoneButton(){
        setViewEnabled(mDoneButton, storagePermissionGranted && hasMediaItems && previewReady);
    }

    /**
     * For IMPORT this clears app data before closing, and any running transformation is cancelled.
     */
    @OnClick(R.id.ibMediaPickCancel)
    public void onCancelClick() {
        Log.d(TAG, "onCancelClick");
        resetPickState();
        finish();
    }

    @OnClick(R.id.ibMediaPickDone)
    public void onDoneClick() {
        Log.d(TAG, "onDoneClick");
        // Both buttons are briefly disabled so a second tap cannot start another run.
        disableButtonTemporarily(mDoneButton);
        disableButtonTemporarily(mCancelButton);
        // On low memory the method only shows a dialog and logs the case; nothing is recorded.
        if (Utils.isLowMemory(this)) {
            showNotEnoughMemoryDialog();
            CrashlyticsHelper.logException(new RuntimeException("Not enough memory to record video."));
            CrashlyticsHelper.logLowMemory(this,
                    pickType == MediaPickType.IMPORT ? VideoType.IMPORTED : VideoType.BACKGROUND);
        } else {
            // Before new work starts, stale data from IMPORT picks is cleared and transformations
            // still running from an earlier run are cancelled.
            resetPickState();
            if (selectedPosition != -1) {
                progressDialog.show();
                processing = true;
                if (SelectedMediaTypeHelper.isPhotoSelected()) {
                    takePhoto();
                } else {
                    recordCroppedVideo();
                }
            } else {
                Toast.makeText(this, R.string.select_media_file_first, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records the preview's current window into a new mp4 with the sound muted, then starts
     * playback so the recording runs. The start and duration are captured first for the audio
     * trim.
     */
    private void recordCroppedVideo() {
        croppedVideoPath = Utils.getFilePath(this, Utils.generateFileName("solo_pick_video_", "mp4"));
        videoView.setVolume(0);
        cropStartMs = videoView.getRealVideoStartMS();
        cropDurationMs = videoView.getSelectedPartDurationMS();
        Log.d(TAG, "getCroppedVideo: start: " + cropStartMs + " duration : " + cropDurationMs);
        videoView.recordVideo(croppedVideoPath, new SurfaceRecordListener() {
            @Override
            public void onRecordFinished(String fileName) {
                Log.d(TAG, "recordVideo onSuccess fileName: " + fileName);
                checkFileExists(fileName, "RecordVideo");
                videoView.pause();
                // Only IMPORT tries to add the original audio; UPLOAD passes on the silent
                // recording directly.
                if (pickType == MediaPickType.IMPORT) {
                    extractAudio(selectedFilePath);
                } else {
                    handleRecordedVideo(croppedVideoPath);
                }
            }
        });
        videoView.start(true);
    }

    /**
     * If extraction fails, the recording goes on without audio instead of stopping the flow.
     */
    private void extractAudio(String selectedVideoRealPath) {
        final String extractedAudio = Utils.getFilePath(MediaPickActivity.this, "AudioTrack.aac");
        FFMpegUtils.extractAudio(MediaPickActivity.this, selectedVideoRealPath, extractedAudio,
                new FFMpegSimpleListener() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d(TAG, "extract audio success");
                        trimAudio(extractedAudio);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(TAG, "extract audio fail");
                        handleRecordedVideo(croppedVideoPath);
                    }
                });
    }

    /**
     * Cuts the extracted track to the same start and duration as the video window. If trimming
     * fails, the recording goes on without audio.
     */
    private void trimAudio(final String extractedAudio) {
        String audioStart = Utils.formatTime(cropStartMs);
        String audioDuration = Utils.formatTime(cropDurationMs);
        final String trimmedAudioFile = Utils.getFilePath(MediaPickActivity.this, "TrimmedAudioTrack.aac");
        FFMpegUtils.trimAudio(MediaPickActivity.this, extractedAudio, audioStart, audioDuration, trimmedAudioFile,
                new FFMpegSimpleListener() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d(TAG, "trimAudio success");
                        addAudioToVideo(croppedVideoPath, trimmedAudioFile);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(TAG, "trimAudio fail " + message);
                        handleRecordedVideo(croppedVideoPath);
                    }
                });
    }

    /**
     * Unlike the earlier steps, a failure here reports a processing error and the chain stops.
     */
    private void addAudioToVideo(String videoFileName, String audioFileName) {
        final String fileName = Utils.getFilePath(MediaPickActivity.this, "solo_pick_video_with_audio.mp4");
        FFMpegUtils.addAudioToVideo(MediaPickActivity.this, videoFileName, audioFileName, fileName,
                new FFMpegSimpleListener() {
                    @Override
                    public void onSuccess(String message) {
                        Log.d(TAG, "addAudioToVideoFile onSuccess ");
                        handleRecordedVideo(fileName);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(TAG, "addAudioToVideoFile onFail " + message);
                        showProcessingError("AddAudioToVideoFile");
                        AnalyticsHelper.logRecordingError(MediaPickActivity.this,
                                pickType == MediaPickType.IMPORT ? VideoType.IMPORTED : VideoType.BACKGROUND,
                                cropDurationMs);
                    }
                });
    }

    /**
     * A missing key falls back to position 0.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(stateSelectedItemKey, initialPosition);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(stateSelectedItemKey, selectedPosition);
    }

    /**
     * The activity registers for thumbnail events only while in the foreground. The GL view is
     * resumed and its volume set again, because recording muted it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (videoView != null) {
            videoView.onResume();
            updateVolume();
        }
        // Runs at most once for each time the static flag is set to true, and only for IMPORT
        // picks.
        if (sClearFilesPending && pickType == MediaPickType.IMPORT) {
            Log.d(TAG, "onResume: clearFiles");
            resetPickState();
            sClearFilesPending = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The GL view is not paused while it is recording, so a recording in progress keeps
        // running in the background.
        if (videoView != null && !videoView.isRecording()) {
            videoView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        mTrimVideoView.clearFrames();
        if (videoView != null) {
            videoView.release();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Only IMPORTED frames are used; startFetchFramesJob always tags its job that way, so
     * thumbnails arrive for both pick types.
     */
    @Subscribe
    public void onEvent(FrameGrabbedByNumEvent event) {
        if (event.getGrabbedFrame().getType() == VideoType.IMPORTED && mTrimVideoView != null) {
            mTrimVideoView.addFrame(event.getGrabbedFrame().getFrameNum(), event.getGrabbedFrame().getFrameBitmap());
        }
    }

    /**
     * The dialog cannot be cancelled by the user; it is dismissed by the success paths, the error
     * paths or onDestroy.
     */
    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Buffering...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Saves the preview's current image as a jpg; the result arrives in mFileSavedListener.
     */
    public void takePhoto() {
        String fileName = Utils.getFilePath(this, Utils.generateFileName("solo_pick_photo_", "jpg"));
        videoView.takePicture(fileName, mFileSavedListener);
    }

    private void onPhotoSaved(String path) {
        convertImageToVideo(path);
    }

    /**
     * Turns the saved photo into an mp4. On success it continues into handleRecordedVideo; on
     * failure it logs both paths and reports an error.
     */
    private void convertImageToVideo(final String fileName) {
        final String videoFileName = Utils.getFilePath(this, Utils.generateFileName("solo_pick_video_", "mp4"));
        FFMpegUtils.convertImageToVideo(MediaPickActivity.this, fileName, videoFileName,
                new FFMpegSimpleListener() {

                    @Override
                    public void onSuccess(String result) {
                        Log.d(TAG, "convertImageToVideo success: ");
                        checkFileExists(videoFileName, "convertImageToVideo");
                        handleRecordedVideo(videoFileName);
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.d(TAG, "convertImageToVideo onFail: " + message);
                        logFileOperation("convertImageToVideo", fileName, videoFileName);
                        showProcessingError("convertImageToVideo");
                    }
                });
    }

    /**
     * For IMPORT the file goes through the transformation helper, which queues an upload when
     * ready and opens the filters when done. For UPLOAD the path is returned to the caller at
     * once.
     */
    private void handleRecordedVideo(String path) {
        Log.d(TAG, "handleRecordedVideo " + path);
        if (pickType == MediaPickType.IMPORT) {
            transformHelper.transform(path, new FFmpegTransformationHelper.FFmpegTransformationListener() {

                @Override
                public void onReadyToUpload(RecordedFileModel model) {
                    Log.d(TAG, "mFFmpegTransformationHelper onReadyToUpload model: " + model);
                    uploadRecordedVideo(model);
                }

                @Override
                public void onSuccess(RecordedFileModel model) {
                    Log.d(TAG, "mFFmpegTransformationHelper onSuccess model: " + model);
                    // The filters open only once the Done run is still marked as processing and
                    // the helper has finished all work. openFilters clears the flag, so a later
                    // success does not open them again.
                    if (processing && !transformHelper.isProcessing()) {
                        openFilters();
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onFail(String operation, String message) {
                    Log.d(TAG, "mFFmpegTransformationHelper onFail operation: " + operation + " message: " + message);
                    // Operations that report OPERATION_TERMINATED are passed over without an error
                    // message or log.
                    if (!"OPERATION_TERMINATED".equalsIgnoreCase(operation)) {
                        showProcessingError(operation);
                        AnalyticsHelper.logRecordingError(MediaPickActivity.this,
                                pickType == MediaPickType.IMPORT ? VideoType.IMPORTED : VideoType.BACKGROUND,
                                cropDurationMs);
                    }
                }

            });
        }
        if (pickType == MediaPickType.UPLOAD) {
            returnResult(path);
        }
    }

    private void uploadRecordedVideo(RecordedFileModel currentModel) {
        SoloApp.getInstance().getJobManager().addJobInBackground(new UploadVideoJob(currentModel));
    }

    /**
     * Logs the failed step, shows a toast and hides the progress dialog if it is showing.
     */
    private void showProcessingError(String where) {
        CrashlyticsHelper.logException(new RuntimeException("FFmpeg error while " + where));
        Toast.makeText(this, R.string.processing_error_dialog_title, Toast.LENGTH_SHORT).show();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * An empty file store is only logged; the filters screen opens either way.
     */
    private void openFilters() {
        processing = false;
        if (filesStorage.isEmpty()) {
            AnalyticsHelper.logEmptyRecordedFilesStorage(SelectedMediaTypeHelper.isPhotoSelected(), TAG);
        }
        Intent intent = new Intent(this, FiltersActivity.class);
        startActivity(intent);
    }

    /**
     * The caller reads the file path from ARG_RESULT_FILE_NAME; the activity then closes with
     * RESULT_OK.
     */
    private void returnResult(String path) {
        Log.d(TAG, "return result fileName : " + path);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ARG_RESULT_FILE_NAME", path);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Clears the processing flag, clears app data for IMPORT and cancels every pending
     * transformation.
     */
    private void resetPickState() {
        processing = false;
        if (pickType == MediaPickType.IMPORT) {
            SoloApp.getInstance().clearData(true);
        }
        transformHelper.cancelAll();
    }

    /**
     * Clamps the start to the range 0 to totalFrames−1 and converts it to ms. For example, −5
     * becomes 0, 1000 becomes 899 when totalFrames is 900, and frame 45 at 30 fps gives 1500 ms.
     */
    private void setStartFrame(int start) {
        if (start < 0) {
            start = 0;
        }
        startFrame = start > totalFrames - 1 ? totalFrames - 1 : start;
        startMs = (int) (startFrame * 1000 / frameRate);
    }

    /**
     * Clamps the end to the clip and then to at most maxDurationMs after startFrame. For example,
     * with totalFrames 900, 30 fps, a 10000 ms limit and start 100, end 899 becomes 400, which is
     * 13333 ms.
     */
    private void setEndFrame(int end) {
        if (end < 0) {
            end = 0;
        }
        if (end > totalFrames - 1) {
            end = totalFrames - 1;
        }
        int maxRange = (int) (maxDurationMs * frameRate / 1000.0);
        endFrame = end > startFrame + maxRange ? startFrame + maxRange : end;
        endMs = (int) (endFrame * 1000 / frameRate);

    }

    /**
     * The start must be set first, because setEndFrame measures the maximum range from the new
     * startFrame.
     */
    private void setFrameRange(int start, int end) {
        setStartFrame(start);
        setEndFrame(end);
    }
}
