/*
 * Drives the editing screen shown after capture: it loads the recorded video or photo into a
 * VideoSurfaceView, applies portrait and background filters, and can add a soundtrack and a custom
 * background before exporting and opening ShareActivity. For video, onCreate first merges the
 * recordings with FFmpeg, concatenating them and adding recorded audio as needed, and then
 * prepareVideoToPlay builds the view; a photo loads the first recorded file directly. Mask
 * arrivals from MaskStorageManager seek the view and drive a progress overlay, and Next stays
 * disabled until that progress reaches 100 percent. Play and pause are posted as EventBus events
 * that this activity also subscribes to, so the fragments and callbacks all reach one playback
 * path. The filter choices live in portraitFilter and backgroundFilter, are saved across
 * recreation, and are reapplied to each new view.
 */
package tv.soldevik.solo.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.enums.MediaPickType;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.events.ServerConnectedEvent;
import tv.soldevik.solo.events.VideoPauseEvent;
import tv.soldevik.solo.events.VideoPlayEvent;
import tv.soldevik.solo.fragments.CameraFragment;
import tv.soldevik.solo.fragments.FilterCategoryFragment;
import tv.soldevik.solo.fragments.SoundViewFragment;
import tv.soldevik.solo.helpers.SelectedMediaTypeHelper;
import tv.soldevik.solo.helpers.analytics.AnalyticsHelper;
import tv.soldevik.solo.helpers.analytics.CrashlyticsHelper;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.interfaces.OnCompletionListener;
import tv.soldevik.solo.listeners.FFMpegSimpleListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.managers.MaskStorageManager;
import tv.soldevik.solo.managers.PreferenceManager;
import tv.soldevik.solo.model.CustomBGItem;
import tv.soldevik.solo.model.FilterItem;
import tv.soldevik.solo.model.RecordedFileModel;
import tv.soldevik.solo.model.helpers.RecordedFilesStorageHelper;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.tasks.FetchFirstFrameTask;
import tv.soldevik.solo.utils.FFMpegUtils;
import tv.soldevik.solo.utils.Utils;
import tv.soldevik.solo.view.VideoSurfaceView;
import tv.soldevik.solo.view_helper.SoundSelectionViewHelper;

public class FiltersActivity extends BaseActivity implements FilterCategoryFragment.FilterFragmentInteractionListener, SoundViewFragment.SoundViewInteractionListener {

	private static final String TAG = "FiltersActivity";

	/**
	 * Code of the only message messageHandler acts on; onStart schedules it to slide the intro GIF
	 * out.
	 */
	private static final int MSG_HIDE_GIF = 3;
	/**
	 * Delay in milliseconds before that message, counted from onStart while the GIF container is
	 * still visible.
	 */
	private static final long TIME_HIDE_GIF = 5640L;

	@Bind(R.id.pbCircleVideoProgress)
	ProgressBar mVideoProgress;

	@Bind(R.id.flGifContainer)
	FrameLayout mGifContainer;

	@Bind(R.id.btnToolbarNext)
	Button mNextButton;

	@Bind(R.id.ibToolbarBack)
	ImageButton mBackToolbarButton;

	@Bind(R.id.ibPlayPause)
	ImageButton mPlayPauseButton;

	@Bind(R.id.ll_sound_pick_container)
	LinearLayout mPickSoundContainer;

	@Bind(R.id.tvMaskProgress)
	TextView mMaskProgressText;

	@Bind(R.id.pbMaskProgress)
	NumberProgressBar mMaskProgressBar;

	@Bind(R.id.flProgressContainer)
	FrameLayout mProgressContainer;

	/**
	 * Replaced by a fresh dialog each time createProgressDialog runs; dismissed from many
	 * callbacks and nulled only in onDestroy.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Null until setupVideoView runs after a file is ready; lifecycle methods null-check it, while
	 * most UI handlers rely on videoReady instead.
	 */
	private VideoSurfaceView mVideoView;
	/**
	 * Built by createSoundFragment or found again by tag; it stays null until a track is first
	 * picked, so the playback paths check it.
	 */
	private SoundViewFragment mSoundfragment;

	/**
	 * The file handed to the player, which is the single recording, the concatenated file or the
	 * audio-merged file; it is passed on to ShareActivity.
	 */
	private String originalVideoFile;
	/**
	 * Output path of trimAudio; null when no track is set or trimming reported failure.
	 */
	private String trimmedAudioFile;
	private String fileToShare;
	private String savedPhotoFile;
	/**
	 * Path of the picked track; null or empty means there is no soundtrack, and the Music button
	 * then opens the picker.
	 */
	private String audioFilePath;
	private String customBackgroundFile;
	private String recordedAudioFile;

	private AlertDialog exitDialog;

	/**
	 * Set when the mask for frame 0 arrives; it lets onGifHidden start playback even while the
	 * spinner is still shown.
	 */
	private boolean firstMaskArrived;
	private boolean isPlaying;
	/**
	 * Defers a play request until the sound fragment reports that it has resumed.
	 */
	private boolean playAfterOnResume;
	/**
	 * Set once ShareActivity has been opened, so later resumes continue playback without a
	 * restart.
	 */
	private boolean shareStarted;
	/**
	 * Mirrors the visibility of the mask progress overlay; the sound and upload actions are
	 * blocked while it is true.
	 */
	private boolean progressShowing;
	private boolean playWhenReady;
	/**
	 * Set in setupVideoView; before that, Next, filter changes, backgrounds and playback are
	 * ignored.
	 */
	private boolean videoReady;

	/**
	 * Holds filterFragmentType or soundFragmentType and decides whether Next exports or returns to
	 * the filters.
	 */
	private int currentFragmentType;
	/**
	 * Sum of frame counts over all recorded files; it is the denominator of the mask progress and
	 * decides canProceed for video.
	 */
	private int totalFramesCount;

	private FilterCategoryFragment filterFragment;

	private RecordedFilesStorageHelper recordedFiles;
	private SoundSelectionViewHelper soundSelectionHelper;
	private FetchFirstFrameTask firstFrameTask;

	/**
	 * Both are final fields with constant initializers, which makes them compile-time constants
	 * usable as switch case labels below.
	 */
	private final int filterFragmentType = 0;
	private final int soundFragmentType = 1;

	/**
	 * Whether the video's own sound plays along with the track; set through applyMixVolume and
	 * passed to ShareActivity.
	 */
	private boolean mixAudio = false;
	/**
	 * True right after a track is chosen, and cleared when the filter fragment is shown or when
	 * the first load result starts playback.
	 */
	private boolean firstPartOfSong = true;

	/**
	 * The start is stamped when the first mask arrives and the end once progress reaches 100; an
	 * end of zero means the duration has not been reported yet.
	 */
	private long processingStartTime;
	private long processingEndTime;

	/**
	 * Serializable, so both survive recreation through the bundle and are reapplied to every new
	 * video view.
	 */
	private FilterItem portraitFilter = new FilterItem(FilterType.NORMAL);
	private FilterItem backgroundFilter = new FilterItem(FilterType.NORMAL);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		setContentView(R.layout.activity_filters);

		// Keeps the screen on while the user edits and while an export runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Binding must come before anything reads the @Bind fields, such as the sound selection
		// helper built from mPickSoundContainer.
		ButterKnife.bind(this);

		// EventBus throws when a subscriber registers twice, hence the check.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// The filters are restored before changeFragment and the video setup, so the restored
		// types are the ones that get applied.
		restoreState(savedInstanceState);

		recordedAudioFile = getIntent().getStringExtra("ARG_RECORDED_AUDIO");
		recordedFiles = SoloApp.getInstance().getRecordedFilesStorageHelper();

		// An empty storage is only logged; the flow continues, and the later load steps then find
		// nothing to play.
		if (recordedFiles.isEmpty()) {
			AnalyticsHelper.logEmptyRecordedFilesStorage(SelectedMediaTypeHelper.isPhotoSelected(), "FiltersActivity");
		}

		for (RecordedFileModel model : recordedFiles.getRecordedFileModelsList()) {
			Log.d(TAG, "onCreate: " + model);
		}

		soundSelectionHelper = new SoundSelectionViewHelper(mPickSoundContainer);
		soundSelectionHelper.setClickListener(addSoundClickListener);

		measureDisplay();
		createProgressDialog();
		// Must run before canProceed is computed and before setupVideoView hands the count to the
		// view.
		updateTotalFrames();
		changeFragment(filterFragmentType);
		buildExitDialog();

		// Video shows the intro GIF, the play button and the sound picker, and starts FFmpeg
		// preparation; a photo gets a tooltip after 100 ms and loads directly.
		if (SelectedMediaTypeHelper.isVideo()) {
			mGifContainer.setVisibility(View.VISIBLE);
			mPlayPauseButton.setVisibility(View.VISIBLE);
			soundSelectionHelper.setVisibility(View.VISIBLE);
			processRecordedFiles();
		}
		else {
			showTooltipOnce(100L);
			mPlayPauseButton.setVisibility(View.GONE);
			soundSelectionHelper.setVisibility(View.INVISIBLE);
			loadFirstRecordedFile();
		}

		showNextButton();

		// A photo can always proceed; a video needs more than 5 frames, so a 5-frame recording
		// leaves Next disabled for good.
		canProceed = SelectedMediaTypeHelper.isPhotoSelected() || totalFramesCount > 5;
	}

	/**
	 * When the video reaches its end during playback, the soundtrack restarts from its start so
	 * that it loops with the picture.
	 */
	private final OnCompletionListener mVideoCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(final boolean isPlaying) {
			// The callback's own isPlaying argument is ignored; the activity's flag decides.
			if (FiltersActivity.this.isPlaying && mSoundfragment != null) {
				mSoundfragment.playAudio(true);
			}
		}
	};

	/**
	 * Runs only on recreation, reading the keys written by onSaveInstanceState.
	 */
	private void restoreState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			portraitFilter = (FilterItem) savedInstanceState.getSerializable("ARG_PORTRAIT_FILTER");
			backgroundFilter = (FilterItem) savedInstanceState.getSerializable("ARG_BACKGROUND_FILTER");

			Log.d(TAG, "restoreState: p: " + portraitFilter + " bg: " + backgroundFilter);

			// Drops any SoundViewFragment restored with the activity, since mSoundfragment starts
			// null in the new instance and the sound flow rebuilds it.
			removeFragmentByTag("SoundViewFragment");
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("ARG_PORTRAIT_FILTER", portraitFilter);
		outState.putSerializable("ARG_BACKGROUND_FILTER", backgroundFilter);

		Log.d(TAG, "onSaveInstanceState: p: " + portraitFilter + " bg: " + backgroundFilter);
	}

	/**
	 * More than one recording is concatenated first; a single one gets the recorded audio merged
	 * in when there is any, and otherwise plays after 100 ms.
	 */
	private void processRecordedFiles() {
		if (recordedFiles.isAnyFilesRecorded()) {
			if (recordedFiles.getCount() > 1) {
				// The transcoded file names are concatenated, whereas the single-file case uses
				// the recorded name.
				concatRecordedFiles(recordedFiles.getRecordedFileModelsList());
			}
			else {
				final String fileName = recordedFiles.get(0).getRecordedFileName();

				if (!TextUtils.isEmpty(recordedAudioFile)) {
					addAudioToVideo(fileName, recordedAudioFile);
				}
				else {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							prepareVideoToPlay(fileName);
						}
					}, 100);
				}
			}
		}
	}

	/**
	 * Photo path: only the first recorded file is loaded, after the same 100 ms delay.
	 */
	private void loadFirstRecordedFile() {
		if (recordedFiles.isAnyFilesRecorded()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					prepareVideoToPlay(recordedFiles.get(0).getRecordedFileName());
				}
			}, 100);
		}
	}

	private void showNextButton() {
		mNextButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The preference is keyed by this class's simple name, and the flag is cleared whether or not
	 * a fragment was there to show the tooltip.
	 */
	public void showTooltipOnce(final long delay) {
		final boolean showToolTip = PreferenceManager.getShowTips(this, getClass().getSimpleName());

		if (showToolTip) {
			if (filterFragment != null) {
				filterFragment.showTooltipsDelayed(delay);
			}
			PreferenceManager.setShowTips(this, getClass().getSimpleName(), false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "OnDestroy");

		// Unregisters so that events stop reaching this destroyed instance.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		// Cancelling the pending frame task keeps its result from being delivered to this
		// destroyed activity.
		cancelFirstFrameTask();
	}

	private void updateTotalFrames() {
		totalFramesCount = countFrames();
	}

	/**
	 * Sums getFramesCount over every model; for example, files of 30 and 45 frames give 75, and an
	 * empty storage gives 0.
	 */
	private int countFrames() {
		int totalCount = 0;

		for (RecordedFileModel model : recordedFiles.getRecordedFileModelsList()) {
			totalCount += model.getFramesCount();
		}

		return totalCount;
	}

	/**
	 * Tied to the main looper, so the GIF animation runs on the UI thread whichever thread sends
	 * the message.
	 */
	private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_HIDE_GIF:
					animateGifOut();
					break;
			}
		}
	};

	/**
	 * Computes integer percent progress from the arrived mask count; for example, 37 of 75 frames
	 * gives 3700 / 75 = 49, shown as " 49%", and zero frames give 0.
	 */
	private void updateMaskProgress() {
		// The overlay is shown first and hidden again below at 100, so every call, including the
		// one from onResume, leaves it visible until all masks are in.
		setProgressVisibility(View.VISIBLE);

		final int totalArrived = SoloApp.getInstance().getMaskStorageManager().getArrivedMasksCount();
		final int framesArrivedProgress = totalFramesCount > 0 ? totalArrived * 100 / totalFramesCount : 0;

		// At 100 the progress UI is hidden and, the first time, the time since the first mask
		// arrived is tracked.
		if (framesArrivedProgress >= 100) {
			setProgressVisibility(View.GONE);
			if (processingEndTime == 0) {
				processingEndTime = System.currentTimeMillis();
				trackProcessingTime(processingEndTime - processingStartTime);
			}
		}

		// The start time is taken when exactly one mask has arrived, which is the first arrival.
		if (totalArrived == 1) {
			processingStartTime = System.currentTimeMillis();
		}

		// %3d pads the number to three characters so the label keeps its width from 0 to 100.
		mMaskProgressText.setText(String.format(Locale.US, "%3d%%", framesArrivedProgress));
		mMaskProgressBar.setProgress(framesArrivedProgress);
	}

	/**
	 * The animation alone does not change visibility, so the container is set GONE in onGifHidden
	 * once the animation ends.
	 */
	private void animateGifOut() {
		final Animation hideAnim = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
		hideAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				onGifHidden();
			}

			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
		});
		mGifContainer.startAnimation(hideAnim);
	}

	private void onGifHidden() {
		mGifContainer.setVisibility(View.GONE);

		if (SelectedMediaTypeHelper.isVideo()) {
			showTooltipOnce(0);

			// Playback starts only if the spinner is already gone or frame 0's mask has arrived.
			if (mVideoProgress.getVisibility() == View.GONE || firstMaskArrived) {
				EventBus.getDefault().post(new VideoPlayEvent(true));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.d(TAG, "onStart");

		// Scheduled only while the GIF is still visible, so it does not run again after the GIF
		// has been hidden.
		if (mGifContainer.getVisibility() == View.VISIBLE) {
			messageHandler.sendEmptyMessageDelayed(MSG_HIDE_GIF, TIME_HIDE_GIF);
		}

		// The mask listener is active only between onStart and onStop, and onStop clears it again.
		SoloApp.getInstance().getMaskStorageManager().setOnFrameMaskArriveListener(mFrameMaskListener);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.d(TAG, "onStop");

		SoloApp.getInstance().getMaskStorageManager().clearOnFrameMaskArriveListener();
	}

	private final MaskStorageManager.OnFrameMaskArriveListener mFrameMaskListener = new MaskStorageManager.OnFrameMaskArriveListener() {
		@Override
		public void onFrameMaskArrived(final int frameNum) {
			// The callback may come from another thread, so the handling, which touches views, is
			// moved onto the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onFrameMaskArrivedOnUi(frameNum);
				}
			});
		}
	};

	/**
	 * Seeks the view to the frame whose mask just arrived; frame 0 also feeds the filter previews,
	 * and every arrival refreshes the progress.
	 */
	public void onFrameMaskArrivedOnUi(final int frameNum) {
		if (mVideoView != null) {
			mVideoView.seekToFrame(frameNum);
		}

		if (frameNum == 0) {
			firstMaskArrived = true;
			Log.d(TAG, "onEvent: FirstMaskArrived");

			if (filterFragment != null) {
				filterFragment.setFirstFrameMask(SoloApp.getInstance().getMaskStorageManager().getMask(0));
			}
		}

		updateMaskProgress();
	}

	/**
	 * A server connection shows the spinner and pauses playback through the shared pause event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final ServerConnectedEvent event) {
		Log.d(TAG, "onEvent ServerConnected");

		mVideoProgress.setVisibility(View.VISIBLE);
		EventBus.getDefault().post(new VideoPauseEvent());
	}

	@OnClick(R.id.btnToolbarNext)
	public void onNextClick(final View v) {
		// Taps are ignored until a video view exists.
		if (videoReady) {
			Log.d(TAG, "onNextClick: ");

			// In filter mode Next exports; in sound mode it reads as done and returns to the
			// filters.
			if (currentFragmentType == filterFragmentType) {
				disableButtonTemporarily(mNextButton);
				disableButtonTemporarily(mBackToolbarButton);

				// Dismisses any progress dialog and disables the filter fragment's UI until the
				// export finishes or fails.
				setProcessing(false, false);

				if (SelectedMediaTypeHelper.isVideo()) {
					exportVideo();
				}
				else {
					exportPhoto();
				}
			}
			else {
				changeFragment(filterFragmentType);
				trackEvent("Music done click");
			}
		}
	}

	private void exportPhoto() {
		final String photoFile = Utils.getFilePath(this, "solo_filtered_photo.jpg");
		// The result arrives through mFileSavedListener, which opens sharing or re-enables the UI.
		mVideoView.savePhoto(photoFile, mFileSavedListener);
	}

	private void exportVideo() {
		// Sets trimmedAudioFile right away so that it is ready for the share extras.
		trimAudio();

		final String recordedFileName = Utils.getFilePath(this, "solo_filtered_video.mp4");

		// Playback is paused before recording starts, and then restarted from the beginning after
		// 100 ms so the recording covers the whole clip.
		EventBus.getDefault().post(new VideoPauseEvent());

		mVideoView.startRecording(recordedFileName, mSurfaceRecordListener);
		createProgressDialog();
		showDialog(mProgressDialog);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Posted on the main thread, this MAIN-mode event is handled at once, so
				// startPlayback has already restarted the soundtrack and pauseAudio then silences
				// it during recording.
				EventBus.getDefault().post(new VideoPlayEvent(true));
				if (mSoundfragment != null) {
					mSoundfragment.pauseAudio();
				}
			}
		}, 100);
	}

	/**
	 * Cleared first, so with no track or no sound fragment the share screen receives a null audio
	 * file.
	 */
	private void trimAudio() {
		trimmedAudioFile = null;
		if (!TextUtils.isEmpty(audioFilePath)) {
			if (mSoundfragment != null) {
				final String fileExt = Utils.getFileExtension(audioFilePath);
				// The path is assigned at once, before FFmpeg finishes; a failure clears it again.
				trimmedAudioFile = Utils.getFilePath(this, "trimmedAudio." + fileExt);

				final String startTime = Utils.formatTime(mSoundfragment.getStartPos());
				// The duration is end minus start; for example, positions 2000 and 12000 give
				// 10000 before formatting.
				final String durationTime = Utils.formatTime(mSoundfragment.getEndPos() - mSoundfragment.getStartPos());

				FFMpegUtils.trimAudio(this, audioFilePath, startTime, durationTime, trimmedAudioFile, new FFMpegSimpleListener() {
					@Override
					public void onSuccess(final String message) {
						Log.d(TAG, "trimAudio success " + message);
					}

					@Override
					public void onFailure(final String message) {
						Log.d(TAG, "trimAudio fail " + message);
						trimmedAudioFile = null;
					}
				});
			}
		}
	}

	/**
	 * Recording done: the dialog is closed, the output path is kept for the share extras, and the
	 * share screen opens.
	 */
	private final SurfaceRecordListener mSurfaceRecordListener = new SurfaceRecordListener() {
		@Override
		public void onRecordFinished(final String fileName) {
			mProgressDialog.dismiss();
			fileToShare = fileName;
			goToShareActivity();
		}
	};

	private final FileSavedListener mFileSavedListener = new FileSavedListener() {
		@Override
		public void onFileSaved(final String fileName) {
			Log.d(TAG, "mFileSavedListener success: " + fileName);
			savedPhotoFile = fileName;
			goToShareActivity();
		}

		@Override
		public void onFileFailed(final String error) {
			Log.d(TAG, "mFileSavedListener fail: " + error);
			Toast.makeText(FiltersActivity.this, R.string.error_while_taking_picture, Toast.LENGTH_SHORT).show();
			// On failure the filter UI is enabled again so the user can retry.
			setProcessing(false, true);
		}
	};

	private void measureDisplay() {
		final Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
	}

	/**
	 * Joins the transcoded recordings in list order into one file, then either merges the recorded
	 * audio or plays the result.
	 */
	private void concatRecordedFiles(final List<RecordedFileModel> files) {
		final String concatenatedFileName = Utils.getFilePath(this, "concatenated.mp4");

		final ArrayList<String> fileNames = new ArrayList<>();

		for (final RecordedFileModel fileModel : files) {
			fileNames.add(fileModel.getTranscodedFileName());
		}

		FFMpegUtils.concatVideoFiles(this, fileNames, concatenatedFileName, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(final String message) {
				checkFileExists(concatenatedFileName, "concatTranscodedFiles");
				if (!TextUtils.isEmpty(recordedAudioFile)) {
					addAudioToVideo(concatenatedFileName, recordedAudioFile);
				}
				else {
					prepareVideoToPlay(concatenatedFileName);
				}
			}

			@Override
			public void onFailure(final String message) {
				mProgressDialog.dismiss();
				Log.d(TAG, "fail file concat " + message);
				CrashlyticsHelper.logException(new RuntimeException("Filter screen concatTranscodedFiles error : " + message));
				logFileOperation("concatTranscodedFiles", "", concatenatedFileName);
			}
		});
	}

	/**
	 * Merges the audio track into the video under a fixed output name and plays the merged file on
	 * success.
	 */
	private void addAudioToVideo(final String videoFile, final String audioFile) {
		final String videoWithAudio = Utils.getFilePath(this, "concatenated_with_audio.mp4");

		FFMpegUtils.addAudioToVideo(this, videoFile, audioFile, videoWithAudio, new FFMpegSimpleListener() {
			@Override
			public void onSuccess(final String message) {
				Log.d(TAG, "addAudioToVideoFile onSuccess");
				checkFileExists(videoWithAudio, "addAudioToVideo");
				prepareVideoToPlay(videoWithAudio);
			}

			@Override
			public void onFailure(final String message) {
				Log.d(TAG, "addAudioToVideoFile onFail " + message);
				Toast.makeText(FiltersActivity.this, message, Toast.LENGTH_SHORT).show();
				CrashlyticsHelper.logException(new RuntimeException("Filter screen addAudioToVideo error : " + message));
				logFileOperation("addAudioToVideo", videoFile, videoWithAudio);
			}
		});
	}

	private void prepareVideoToPlay(final String fileName) {
		Log.d(TAG, "prepareVideoFileToPlay: fileName: " + fileName);

		originalVideoFile = fileName;
		setupVideoView(Uri.fromFile(new File(fileName)));

		// Any earlier frame task is cancelled so that only the newest one reports a frame.
		cancelFirstFrameTask();
		firstFrameTask = new FetchFirstFrameTask(VideoType.RECORDED, firstFrameListener);
		// The first frame always comes from the first recording, whichever file is being played.
		firstFrameTask.execute(recordedFiles.get(0).getRecordedFileName());

		// Queues the mask processing for all recorded files; their arrivals come back through
		// mFrameMaskListener.
		SoloApp.getInstance().getProcessingManager().enqueueDownloads(recordedFiles.getRecordedFileModelsList());

		// If frame 0's mask is already stored, it is handed to the filter fragment now rather
		// than waiting for an arrival callback.
		if (SoloApp.getInstance().getMaskStorageManager().getMask(0) != null && filterFragment != null) {
			filterFragment.setFirstFrameMask(SoloApp.getInstance().getMaskStorageManager().getMask(0));
		}
	}

	/**
	 * Builds a new view for every call and inserts it at index 0, so it is drawn beneath the
	 * container's other children.
	 */
	private void setupVideoView(final Uri fileUri) {
		mVideoView = new VideoSurfaceView(this, SelectedMediaTypeHelper.isPhotoSelected());
		final Display display = getWindowManager().getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);

		// Set VideoSurface square aspect ratio
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.x, size.x);
		mVideoView.setLayoutParams(layoutParams);

		final FrameLayout flVideoContainer = (FrameLayout) findViewById(R.id.flVideoContainer);
		flVideoContainer.addView(mVideoView, 0);

		mVideoView.setTotalFramesCount(totalFramesCount);
		mVideoView.setOnCompletionListener(mVideoCompletionListener);
		mVideoView.setVideoFileUri(fileUri);
		mVideoView.onResume();
		mVideoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Log.d(TAG, "mVideoView onClick");
				togglePlayback();
			}
		});

		// Set before the filters are applied and the dialog is closed; from here on the UI
		// handlers act on the view.
		videoReady = true;

		// Apply current filters to a new mVideoView
		mVideoView.applyDualFilter(portraitFilter.getType(), backgroundFilter.getType());
		// applyDualFilter takes only the types, so each saved power is reapplied separately.
		mVideoView.adjustFilter(FilterCategoryFragment.AdjustType.PORTRAIT, portraitFilter.getPower());
		mVideoView.adjustFilter(FilterCategoryFragment.AdjustType.BACKGROUND, backgroundFilter.getPower());

		mProgressDialog.dismiss();
	}

	/**
	 * A tap plays using playWhenReady and then clears it, so only the first tap uses the stored
	 * value. While playing, a tap pauses instead.
	 */
	private void togglePlayback() {
		// Taps on a photo do nothing.
		if (SelectedMediaTypeHelper.isVideo()) {
			if (!mVideoView.isPlaying()) {
				EventBus.getDefault().post(new VideoPlayEvent(playWhenReady));
				playWhenReady = false;

				trackEvent("Play click");
			}
			else {
				EventBus.getDefault().post(new VideoPauseEvent());

				trackEvent("Stop click");
			}
		}
	}

	/**
	 * Marks the activity as not playing, stops the video and the soundtrack, and sets the button's
	 * selected state, which stands for paused.
	 */
	private void pausePlayback() {
		if (videoReady && SelectedMediaTypeHelper.isVideo()) {
			Log.d(TAG, "onPauseClick: ");
			isPlaying = false;
			mVideoView.stopPlayback();
			mPlayPauseButton.setSelected(true);
			if (mSoundfragment != null) {
				mSoundfragment.pauseAudio();
			}
		}
	}

	/**
	 * The same restart flag goes to both the video and the soundtrack so they stay aligned.
	 */
	private void startPlayback(final boolean restart) {
		Log.d(TAG, "onPlayClick: restart: " + restart);
		if (videoReady) {
			isPlaying = true;
			mVideoView.play(restart);
			mPlayPauseButton.setSelected(false);
			if (mSoundfragment != null) {
				mSoundfragment.playAudio(restart);
			}
		}
	}

	private void sendFirstFrame(final Bitmap firstFrameBitmap) {
		Log.d(TAG, "sendFirstFrameBitmap");
		filterFragment.setFirstFrameBitmap(firstFrameBitmap);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "onResume mIsPlaying: " + isPlaying);

		if (mVideoView != null) {
			mVideoView.onResume();
		}

		// After returning from the share screen, playback continues without a restart.
		if (shareStarted) {
			EventBus.getDefault().post(new VideoPlayEvent(false));
		}

		// Refreshes the overlay, which shows it again unless all masks are in.
		updateMaskProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause mIsPlaying: " + isPlaying);

		// Always pauses. The surface itself is paused only when the view reports it is not
		// recording.
		EventBus.getDefault().post(new VideoPauseEvent());

		if (mVideoView != null) {
			if (!mVideoView.isRecording()) {
				mVideoView.onPause();
			}
		}
	}

	/**
	 * Makes a new non-cancelable dialog; the previous instance is not dismissed here.
	 */
	private void createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Buffering...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
	}

	private void goToShareActivity() {
		Log.d(TAG, "goToShareActivity");

		// Set before the launch so the next onResume resumes playback.
		shareStarted = true;

		final Intent intent = new Intent(this, ShareActivity.class);

		if (SelectedMediaTypeHelper.isVideo()) {
			intent.putExtra("ARG_ORIGINAL_VIDEO", originalVideoFile);
			intent.putExtra("ARG_MIX_AUDIO", mixAudio);
			intent.putExtra("ARG_VIDEO_FILE_TO_SHARE", fileToShare);
			// May be null when no track was trimmed or trimming failed.
			intent.putExtra("ARG_AUDIO_FILE_TO_SHARE", trimmedAudioFile);
			intent.putExtra("ARG_VIDEO_DURATION", mVideoView.getVideoDuration());
		}
		else {
			intent.putExtra("ARG_PHOTO_FILE_TO_SHARE", savedPhotoFile);
		}

		// Re-enables the UI before leaving so that the screen is usable on return.
		setProcessing(false, true);

		startActivity(intent);

		trackFilterChoice();
	}

	/**
	 * With showDialog false, only a dialog that is currently showing is dismissed; the fragment UI
	 * is enabled or disabled in both cases.
	 */
	private void setProcessing(final boolean showDialog, final boolean enableUI) {
		if (showDialog) {
			createProgressDialog();
			showDialog(mProgressDialog);
		}
		else if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (filterFragment != null) {
			filterFragment.setUiEnabled(enableUI);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);

		// 112 matches pickAudio and 111 matches launchBackgroundPicker; results that are not OK
		// are ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 112) {
				setAudioTrack(data.getStringExtra("PARAM_TRACK"), data.getStringExtra("PARAM_TRACK_TEXT"));
			}

			if (requestCode == 111) {
				handleUploadedBackground(data);
			}
		}
	}

	/**
	 * The dialog shown here stays up until onLoadResult dismisses it.
	 */
	private void setAudioTrack(final String audioFilePath, final String track) {
		this.audioFilePath = audioFilePath;
		firstPartOfSong = true;

		soundSelectionHelper.setTrackTitle(track);

		createProgressDialog();
		showDialog(mProgressDialog);

		// The first time, the new fragment gets the path at creation; afterwards the existing
		// fragment is told to load the new file.
		if (mSoundfragment == null) {
			createSoundFragment();
			changeFragment(soundFragmentType);
			Log.d(TAG, "mSoundfragment == null initSoundFragment() loadFromFile");
		}
		else {
			changeFragment(soundFragmentType);
			mSoundfragment.loadFromFile(this.audioFilePath);
		}

		Log.d(TAG, "mAudioFilePath: " + this.audioFilePath);
	}

	/**
	 * The button text is updated before the fragment is swapped, and the type is stored for
	 * onNextClick and onLoadResult.
	 */
	private void changeFragment(final int fragmentType) {
		Log.d(TAG, "changeFragment fragmentType : " + fragmentType);
		currentFragmentType = fragmentType;
		updateNextButtonText(currentFragmentType);
		replaceFragment(currentFragmentType);
	}

	private void updateNextButtonText(final int fragmentType) {
		switch (fragmentType) {
			case filterFragmentType:
				mNextButton.setText(R.string.btn_next_title);
				// Leaving the sound fragment clears firstPartOfSong, so a load result that arrives
				// later does not start playback.
				firstPartOfSong = false;
				break;
			case soundFragmentType:
				mNextButton.setText(R.string.btn_done_title);
				break;
		}
	}

	private void replaceFragment(final int fragmentType) {
		Log.d(TAG, "replaceFragment " + fragmentType);
		switch (fragmentType) {
			case filterFragmentType:
				showFilterFragment();
				break;
			case soundFragmentType:
				showSoundFragment();
				break;
		}
	}

	/**
	 * Reuses a fragment found by tag; otherwise it adds mSoundfragment, which each shown caller
	 * has already built.
	 */
	private void showSoundFragment() {
		final FragmentManager manager = getSupportFragmentManager();
		final Fragment soundFragment = manager.findFragmentByTag("SoundViewFragment");

		if (soundFragment != null) {
			manager.beginTransaction().show(soundFragment).commit();
			mSoundfragment = (SoundViewFragment) soundFragment;
		}
		else {
			try {
				manager.beginTransaction().add(R.id.flFilterCategoryContainer, mSoundfragment, "SoundViewFragment").commit();
			}
			catch (final Exception e) {
				// An exception from the add transaction is only printed, and the filter fragment
				// is still hidden below.
				e.printStackTrace();
			}
		}

		final Fragment filterFragment = manager.findFragmentByTag("FilterCategoryFragment");

		if (filterFragment != null) {
			manager.beginTransaction().hide(filterFragment).commit();
		}
	}

	/**
	 * The first call creates the filter fragment and stores it through createFilterFragment; later
	 * calls show it and take it from the manager.
	 */
	private void showFilterFragment() {
		final FragmentManager manager = getSupportFragmentManager();
		final Fragment filterFragment = manager.findFragmentByTag("FilterCategoryFragment");

		if (filterFragment != null) {
			manager.beginTransaction().show(filterFragment).commit();
			this.filterFragment = (FilterCategoryFragment) filterFragment;
		}
		else {
			manager.beginTransaction().add(R.id.flFilterCategoryContainer, createFilterFragment(), "FilterCategoryFragment").commit();
		}

		final Fragment soundFragment = manager.findFragmentByTag("SoundViewFragment");

		if (soundFragment != null) {
			manager.beginTransaction().hide(soundFragment).commit();
		}
	}

	private Fragment createSoundFragment() {
		// The duration is converted from milliseconds to seconds; for example, 15000 gives 15.0.
		// It needs mVideoView, which exists once videoReady allows picking.
		mSoundfragment = SoundViewFragment.newInstance(audioFilePath, isPlaying, mVideoView.getVideoDuration() / 1000f);
		mSoundfragment.setInteractionListener(this);
		return mSoundfragment;
	}

	private Fragment createFilterFragment() {
		filterFragment = FilterCategoryFragment.newInstance();
		return filterFragment;
	}

	/**
	 * Assigned at the end of onCreate and read whenever the progress visibility changes.
	 */
	private boolean canProceed;

	private void setProgressVisibility(final int visibility) {
		progressShowing = visibility == View.VISIBLE;
		mProgressContainer.setVisibility(visibility);
		mVideoProgress.setVisibility(visibility);
		// Next is enabled only while the overlay is hidden and canProceed holds.
		mNextButton.setEnabled(!progressShowing && canProceed);
	}

	/**
	 * Tells an existing sound fragment that its file will change and cancels its current loading,
	 * pauses, then opens the audio picker with code 112.
	 */
	private void pickAudio() {
		if (mSoundfragment != null) {
			mSoundfragment.setAudioFileChanged(true);
			mSoundfragment.setLoadingCancelled(true);
		}

		EventBus.getDefault().post(new VideoPauseEvent());

		final Intent pickAudio = new Intent(this, AudioPickActivity.class);
		startActivityForResult(pickAudio, 112);
	}

	private final View.OnClickListener addSoundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Log.d(TAG, "onAddSoundClick click");

			// Blocked until the video is ready and while mask progress is shown.
			if (videoReady && !progressShowing) {
				// With no fragment or no track, this opens the picker; otherwise it shows the
				// existing sound fragment.
				if (mSoundfragment == null || TextUtils.isEmpty(audioFilePath)) {
					pickAudio();
				}
				else {
					changeFragment(soundFragmentType);
				}

				trackEvent("Music click");
			}
		}
	};

	private void applyMixVolume(final boolean mix) {
		if (videoReady) {
			mixAudio = mix;
			// Full or zero volume for the video's own sound.
			mVideoView.setVolume(mixAudio ? 1.0f : 0.0f);
		}
	}

	/**
	 * Created when the activity is constructed on the main thread; it runs the 100 ms delayed
	 * starts.
	 */
	private Handler handler = new Handler();

	@Override
	public void onLoadResult(final boolean error, final String message) {
		// Closes the dialog opened in setAudioTrack.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (!error) {
			// Success outside the sound fragment defers play until the fragment resumes; inside
			// it, the first part plays now and the flag is cleared.
			if (currentFragmentType != soundFragmentType && firstPartOfSong) {
				playAfterOnResume = true;
			}
			else {
				if (firstPartOfSong) {
					EventBus.getDefault().post(new VideoPlayEvent(playWhenReady));
					Log.d(TAG, "onAudioPartGot: mFirstPartOfSong, sending play event");
					firstPartOfSong = false;
				}
			}
		}
		else {
			// On error the screen returns to the filters and the track is forgotten.
			changeFragment(filterFragmentType);
			audioFilePath = null;
			soundSelectionHelper.setTrackTitle("");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			Log.d(TAG, "onAudioPartGot: error: " + message);
		}
	}

	@Override
	public void onChangeSoundRequested() {
		pickAudio();

		trackEvent("Music change click");
	}

	@Override
	public void onRemoveSoundRequested() {
		// Clearing the path makes the next Music tap open the picker again; the fragment itself is
		// kept.
		audioFilePath = null;
		soundSelectionHelper.setTrackTitle("");

		trackEvent("Music remove click");
	}

	@Override
	public void onMixChanged(final boolean mix) {
		applyMixVolume(mix);

		trackEvent("Music ambient off clicke");
	}

	@Override
	public void onSeekRequested(final boolean needToRestart) {
		// Routed through the event so the resumed check in onEvent still applies.
		EventBus.getDefault().post(new VideoPlayEvent(needToRestart));
	}

	@Override
	public void onFragmentResumed() {
		// Consumes the play request that onLoadResult deferred.
		if (playAfterOnResume) {
			EventBus.getDefault().post(new VideoPlayEvent(playWhenReady));
			playAfterOnResume = false;
			Log.d(TAG, "onResumed: mPlayAfterOnResume: " + playAfterOnResume);
		}

		Log.d(TAG, "onResumed: mPlayAfterOnResume: " + playAfterOnResume);
	}

	@Override
	public void onDragEnded() {
	}

	/**
	 * The system back key and the toolbar back button both go through the confirmation dialog.
	 */
	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@OnClick(R.id.ibToolbarBack)
	public void onBackButtonClick() {
		showExitDialog();
	}

	private void showExitDialog() {
		// Prevents stacking a second dialog on repeated back presses.
		if (!exitDialog.isShowing()) {
			showDialog(exitDialog);
		}
	}

	private void buildExitDialog() {
		exitDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.go_back_to_selfie_camera_title)
				.setMessage(R.string.message_are_you_sure)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Confirming cancels any sound loading, sets the camera reset only for
						// photos, flags the media pick screen to clear its files, and finishes.
						if (mSoundfragment != null) {
							mSoundfragment.setLoadingCancelled(true);
						}

						CameraFragment.resetOnResume = SelectedMediaTypeHelper.isPhotoSelected();
						MediaPickActivity.sClearFilesPending = true;
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	@Override
	public void onUploadRequested() {
		if (videoReady && !progressShowing) {
			launchBackgroundPicker();
		}
	}

	private void launchBackgroundPicker() {
		final Intent intent = new Intent(this, MediaPickActivity.class);
		intent.putExtra("ARG_MEDIA_PICK_TYPE", MediaPickType.UPLOAD);
		// Maximum and minimum are both the video's duration, so the picker asks for a clip exactly
		// that long; for example, 12000 for both.
		intent.putExtra("ARG_MAX_VIDEO_DURATION_MS", (int) mVideoView.getVideoDuration());
		intent.putExtra("ARG_MINIMUM_VIDEO_DURATION_MS", (int) mVideoView.getVideoDuration());
		startActivityForResult(intent, 111);

		if (SelectedMediaTypeHelper.isPhotoSelected()) {
			trackEvent("Photo imported as background");
		}
		else {
			trackEvent("Video imported as background");
		}
	}

	private void handleUploadedBackground(final Intent data) {
		Log.d(TAG, "handleUploadCustomBG data: " + data);
		// Kept in a field because firstFrameListener reads it later to build the background URI.
		customBackgroundFile = data.getStringExtra("ARG_RESULT_FILE_NAME");

		prepareBackgroundVideo(customBackgroundFile);
	}

	@Override
	public void onCustomBackgroundChosen(final CustomBGItem item) {
		applyCustomBackground(item);

		trackEvent("BG Video click");
	}

	private void applyCustomBackground(final CustomBGItem item) {
		Log.d(TAG, "handleSelectedBackground bgVideoItem: " + item);

		Log.d(TAG, "getMovieUri: " + item.getMovieUri(this));

		// Built-in items already supply a preview icon, so scaled is true and no resizing happens.
		applyBackground(item.getIconBitmap(this), true, item.getMovieUri(this), VideoType.BUILD_IN);
	}

	@Override
	public void onCustomBackgroundCleared() {
		mVideoView.setBackgroundVideoVisible(false);
	}

	@Override
	public void onPowerChanged(final int filterCategory, final int filterAdjusterValue) {
		// The power is stored before it is applied, so a rebuilt view gets the same value.
		if (videoReady) {
			setFilterPower(filterCategory, filterAdjusterValue);
			mVideoView.adjustFilter(filterCategory, filterAdjusterValue);
		}
	}

	private void setFilterPower(final int filterCategory, final int filterAdjusterValue) {
		switch (filterCategory) {
			case FilterCategoryFragment.AdjustType.PORTRAIT:
				portraitFilter.setPower(filterAdjusterValue);
				break;
			case FilterCategoryFragment.AdjustType.BACKGROUND:
				backgroundFilter.setPower(filterAdjusterValue);
				break;
			// Any other category sets both filters to the same power.
			default:
				portraitFilter.setPower(filterAdjusterValue);
				backgroundFilter.setPower(filterAdjusterValue);
				break;
		}
	}

	/**
	 * This replaces the filter type. A new FilterItem replaces the old one, so
	 * the previous power is not carried over. Other categories update no saved state but still
	 * reach applyFilter.
	 */
	@Override
	public void onFilterTypeChanged(final int filterCategory, final FilterType type) {
		if (videoReady) {
			switch (filterCategory) {
				case FilterCategoryFragment.AdjustType.PORTRAIT:
					portraitFilter = new FilterItem(type);
					break;
				case FilterCategoryFragment.AdjustType.BACKGROUND:
					backgroundFilter = new FilterItem(type);
					break;
			}

			mVideoView.applyFilter(filterCategory, type);
		}
	}

	@Override
	public void onFiltersChanged(final FilterType portraitType, final FilterType backgroundType) {
		if (videoReady) {
			// Fresh items reset both powers to the FilterItem defaults.
			portraitFilter = new FilterItem(portraitType);
			backgroundFilter = new FilterItem(backgroundType);

			mVideoView.applyDualFilter(portraitType, backgroundType);
		}
	}

	private void prepareBackgroundVideo(final String filePath) {
		Log.d(TAG, "bgVideoUploaded file: " + filePath);

		// This also cancels a still-running first-frame fetch for the recording.
		cancelFirstFrameTask();
		firstFrameTask = new FetchFirstFrameTask(VideoType.BACKGROUND, firstFrameListener);
		firstFrameTask.execute(filePath);
	}

	private final FetchFirstFrameTask.OnFrameFetchedListener firstFrameListener = new FetchFirstFrameTask.OnFrameFetchedListener() {
		@Override
		public void onFrameFetched(final VideoType videoType, final Bitmap bitmap) {
			Log.d(TAG, "onFrameFetched: bitmap: " + bitmap);

			// Recorded frames feed the filter previews; any other type is the imported background.
			if (videoType == VideoType.RECORDED) {
				sendFirstFrame(bitmap);
			}
			else {
				applyBackground(bitmap, false, Uri.fromFile(new File(customBackgroundFile)), VideoType.IMPORTED);
				// The built-in background selection is cleared, since the imported one replaces
				// it.
				filterFragment.deselectCustomBackground();
			}
		}
	};

	private void applyBackground(final Bitmap preview, final boolean scaled, final Uri customBGUri, final VideoType videoType) {
		if (videoReady && filterFragment != null) {
			final Bitmap scaledBitmap;
			// An unscaled preview is resized to 256 by 256 and its source recycled, so the
			// caller's bitmap must not be used afterwards.
			if (scaled) {
				scaledBitmap = preview;
			}
			else {
				scaledBitmap = Bitmap.createScaledBitmap(preview, 256, 256, true);
				preview.recycle();
			}
			filterFragment.setCustomBGPreviewImage(scaledBitmap);
			mVideoView.loadVideo(customBGUri, videoType);
			mVideoView.setBackgroundVideoVisible(true);
		}
	}

	private void cancelFirstFrameTask() {
		// cancel(true) may also interrupt a fetch that is already running.
		if (firstFrameTask != null && !firstFrameTask.isCancelled()) {
			firstFrameTask.cancel(true);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (filterFragment != null) {
			filterFragment.onWindowFocusChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final VideoPlayEvent event) {
		Log.d(TAG, "VideoPlayEvent onEvent restart " + event.isRestart());

		// Play events arriving while the activity is not resumed are dropped.
		if (isActivityResumed()) {
			startPlayback(event.isRestart());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final VideoPauseEvent event) {
		Log.d(TAG, "VideoPauseEvent onEvent");
		// Pause events are always handled, even when the activity is not resumed.
		pausePlayback();
	}

	/**
	 * Logs a Flurry event named Editor with the category and the given action.
	 */
	public void trackEvent(final String action) {
		final Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Category", "Editor");
		articleParams.put("Action", action);

		FlurryAgent.logEvent("Editor", articleParams);
	}

	private void trackFilterChoice() {
		// Any exception here, such as one from a null filterFragment, is reported instead of
		// breaking the share flow.
		try {
			final Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("Category", "Editor");
			articleParams.put("Action", "Filter choosed");
			articleParams.put("Portrait", filterFragment.getPortraitFilterName());
			articleParams.put("Background", filterFragment.getBackgroundFilterName());
			FlurryAgent.logEvent("Editor", articleParams);
		}
		catch (Exception e) {
			CrashlyticsHelper.logException(e);
		}
	}

	private void trackProcessingTime(final long duration) {
		final Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Category", "Editor");
		articleParams.put("Action", "Video Processing");
		// The duration is in milliseconds, taken from the two System.currentTimeMillis stamps.
		articleParams.put("Duration", String.valueOf(duration));

		FlurryAgent.logEvent("Editor", articleParams);
	}
}
