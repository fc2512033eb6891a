/*
 * GL video view that queues its playback, filter, recording and photo calls onto the GL thread
 * with queueEvent, so the renderer's state changes there in call order. isPlaying and isRecording
 * read the renderer directly from the calling thread. A DemoPlayer is created lazily in
 * setVideoFileUri and handed to the renderer, handed over again on resume, and released with its
 * event logger when the view leaves the window. getVideoDuration and setVolume use the player
 * directly, so they need an earlier setVideoFileUri and must run before detachment.
 */
package tv.soldevik.solo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;

import com.research.GLRecorder.GLRecorder;

import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.exo.DemoPlayer;
import tv.soldevik.solo.exo.EventLogger;
import tv.soldevik.solo.exo.ExtractorRendererBuilder;
import tv.soldevik.solo.helpers.MediaHelpers;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.interfaces.OnCompletionListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.opengl.FilterType;

/**
 * GLSurfaceView that plays video through a {@link VideoViewRenderer}; all renderer calls run on the GL thread.
 */
@SuppressLint("ViewConstructor")
public class VideoSurfaceView extends GLSurfaceView {

	private VideoViewRenderer renderer;
	private Context context;
	private DemoPlayer player;
	private EventLogger eventLogger;

	public VideoSurfaceView(final Context context, final boolean isPhoto) {
		super(context);
		initGl(context, isPhoto);
	}

	private void initGl(final Context context, final boolean isPhoto) {
		this.context = context;
		// GLSurfaceView requires the client version and config chooser to be set before
		// setRenderer, and the render mode after it.
		setEGLContextClientVersion(2);
		// Requests that the EGL context survive pauses so GL resources need not be rebuilt on
		// resume.
		setPreserveEGLContextOnPause(true);
		renderer = new VideoViewRenderer(this.context, this, isPhoto);
		setEGLConfigChooser(GLRecorder.getEGLConfigChooser());
		setRenderer(renderer);
		// Frames are drawn only when a redraw is requested, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setOnCompletionListener(final OnCompletionListener onCompletionListener) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setOnCompletionListener(onCompletionListener);
			}
		});
	}

	public void setVideoFileUri(final Uri filePath) {
		// Only the first call builds a player; later calls keep it and ignore the new Uri, but
		// still resend the player to the renderer.
		if (player == null) {
			player = new DemoPlayer(new ExtractorRendererBuilder(context, MediaHelpers.buildUserAgent(context, "ExoPlayerDemo"), filePath));
			eventLogger = new EventLogger();
			eventLogger.startSession();
			player.addListener(eventLogger);
			player.setInfoListener(eventLogger);
			player.setInternalErrorListener(eventLogger);
		}
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setPlayer(player);
			}
		});
	}

	public void setTotalFramesCount(final int totalFramesCount) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setTotalFramesCount(totalFramesCount);
			}
		});
	}

	public boolean isPlaying() {
		return renderer.isPlayRequested();
	}

	public void startRecording(final String filePath, final SurfaceRecordListener listener) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.startRecording(filePath, listener);
			}
		});
	}

	public void savePhoto(final String path, final FileSavedListener listener) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.takePhoto(path, listener);
			}
		});
	}

	public void seekToFrame(final int frameNumber) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.scheduleFrameDraw(frameNumber);
			}
		});
	}

	public void play(final boolean playFromStart) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.play(playFromStart);
			}
		});
	}

	public void stopPlayback() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.stopPlayback();
			}
		});
	}

	public boolean isRecording() {
		return renderer.isRecording();
	}

	public void setBackgroundVideoVisible(final boolean visible) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setShowCustomBackground(visible);
			}
		});
	}

	public void loadVideo(final Uri input, final VideoType videoType) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setVideoUri(input, videoType);
			}
		});
	}

	@Override
	public void onResume() {
		// The player is resent to the renderer on every resume; it is null if none was created or
		// the view was detached.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setPlayer(player);
			}
		});
		super.onResume();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releases the player and ends the logging session together; a later setVideoFileUri then
		// builds a fresh pair.
		if (player != null) {
			player.release();
			player = null;
			eventLogger.endSession();
			eventLogger = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping playback is queued like the other renderer calls rather than run on this
		// thread.
		stopPlayback();
	}

	public void applyFilter(final int selectedFilterCategory, final FilterType filterType) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setSingleFilter(selectedFilterCategory, filterType);
			}
		});
	}

	public void applyDualFilter(final FilterType portraitFilterType, final FilterType backgroundFilterType) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setTwoFilters(portraitFilterType, backgroundFilterType);
			}
		});
	}

	public void adjustFilter(final int category, final int value) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setFilterValue(category, value);
			}
		});
	}

	public long getVideoDuration() {
		return player.getDuration();
	}

	public void setVolume(final float volume) {
		player.setVolume(volume);
	}
}
