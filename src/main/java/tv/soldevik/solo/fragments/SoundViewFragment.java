/*
 * Shows an audio file's waveform under a window as long as the video, lets the user drag or fling
 * the waveform to pick where in the audio that window starts, and plays the audio with a
 * MediaPlayer. newInstance stores the path, playing flag and video length in arguments;
 * onActivityCreated reads them and calls loadFromFile, which opens the player, rejects audio
 * shorter than the video, and decodes the file on a background thread whose progress listener
 * posts the result to the main looper. reportLoadResult then calls setSoundFile, which runs
 * initWaveform 500 ms later. Touch callbacks from the waveform view change the pixel offset,
 * updateWaveform turns that offset into a millisecond range and redraws, and onWaveformDrawn keeps
 * calling it while motion or playback lasts. Results, seeks, mix changes and button requests go to
 * a SoundViewInteractionListener that must be set first.
 */
package tv.soldevik.solo.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.io.IOException;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.audio.SoundFile;
import tv.soldevik.solo.view.WaveformView;

/**
 * Fragment for sound file visualization
 */
public class SoundViewFragment extends Fragment {

    private static final String TAG = "SoundViewFragment";
    private static final String ARG_AUDIO_FILE_PATH = "ARG_AUDIO_FILE_PATH";
    private static final String ARG_AUDIO_IS_PLAYING = "ARG_AUDIO_IS_PLAYING";
    private static final String ARG_VIDEO_DURATION = "ARG_VIDEO_DURATION";
    private static final String STATE_ARG_FILE_NAME = "STATE_ARG_FILE_NAME";

    /**
     * True from onFling until updateWaveform ends the deceleration through resetFling, or until
     * onTouchUp clears it.
     */
    private boolean flinging;
    /**
     * Set by resetFling; the next updateWaveform then pushes startPos to the view as its start
     * pixel and asks the listener to seek, once.
     */
    private boolean needsPixelOffsetReset;
    /**
     * offsetAtTouch and touchStartX record the scroll offset and finger x at touch-down;
     * onTouchDrag derives the new offset from them.
     */
    private int offsetAtTouch;
    private float touchStartX;
    private boolean dragging;
    private boolean playing;
    /**
     * Fling speed from the view with its sign flipped; each updateWaveform step moves offset by a
     * thirtieth of it and shrinks it by 80 toward zero.
     */
    private int flingVelocity;
    /**
     * Offset that the easing step moves offset toward; it is set equal to offset after drags and
     * fling steps.
     */
    private int targetOffset;

    /**
     * Scroll position of the waveform in pixels; the selection start follows it, and flings and
     * drags keep it within 0..maxPos-viewWidth.
     */
    private int offset;
    /**
     * Current mix state; every change goes through setMixAudio and is reported by onMixChanged.
     */
    private boolean mixAudio;

    public boolean isLoadingCancelled() {
        return loadingCancelled;
    }

    public void setLoadingCancelled(boolean cancelled) {
        loadingCancelled = cancelled;
    }

    /**
     * Starts true and is set false only when loadFromFile starts a loader thread; the progress
     * listener reads it from that thread.
     */
    private boolean loadingCancelled = true;
    /**
     * When true, initWaveform resets the scroll state and playback range; loadFromFile sets it and
     * initWaveform clears it.
     */
    private boolean audioFileChanged = true;
    /**
     * Total waveform width in pixels, read from the view after it receives the sound file.
     */
    private int maxPos;

    /**
     * Selection start and end in milliseconds, written by setPlaybackRange; playAudio seeks to
     * startPos and initWaveform caps endPos at the audio length.
     */
    private int startPos = 0;
    private int endPos;
    /**
     * Length reported by the MediaPlayer, used to reject audio shorter than the video and to cap
     * endPos.
     */
    private int audioDurationMs = 0;
    private int waveformOffsetCache = 0;
    private int viewWidth; // width of the view that shows the waveform
    private MediaPlayer mediaPlayer;
    private SoundFile soundFile;
    private String filePath;
    private File file;

    public void setAudioFileChanged(boolean audioFileChanged) {
        this.audioFileChanged = audioFileChanged;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setInteractionListener(SoundViewInteractionListener listener) {
        this.interactionListener = listener;
    }

    @Bind(R.id.wvSoundVisualization)
    WaveformView mWaveformView;
    @Bind(R.id.tvAudioMix)
    TextView mMixTextView;
    /**
     * Video length in seconds: it is multiplied by 1000 for millisecond ranges and added to
     * seconds in updateWaveform.
     */
    private float videoDuration;
    /**
     * Background decoder for the current file; it is joined before a new load starts and in
     * onDestroy.
     */
    private Thread loadThread;
    private SoundViewInteractionListener interactionListener;


    /**
     * Passes the loaded sound file to the main thread and reports whether loading was cancelled.
     */
    final SoundFile.ProgressListener progressListener = new SoundFile.ProgressListener() {
        // Runs on whichever thread calls it, so the file is wrapped in a Message for
        // onLoadedHandler to apply on the main thread.
        @Override
        public void reportProgress(SoundFile loadedFile) {
            Message msg = new Message();
            msg.obj = loadedFile;
            onLoadedHandler.sendMessage(msg);
        }

        // Returns the shared flag, which loadFromFile, onRemoveSoundClick, onDestroy and failed
        // loads set to true.
        @Override
        public boolean isCancelled() {
            return loadingCancelled;
        }
    };

    /**
     * Handles the result of loading an audio file on the main thread.
     */
    private Handler onLoadedHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            SoundFile loadedFile = (SoundFile) message.obj;
            reportLoadResult(loadedFile, "Error reading file");
        }
    };


    /**
     * The disabled state is also shown by dropping the label to 25% opacity; the views must
     * already be bound by onCreateView.
     */
    public void setMixEnabled(boolean enabled) {
        mMixTextView.setEnabled(enabled);
        mMixTextView.setAlpha(enabled ? 1f : 0.25f);
    }


    /**
     * The values go into the arguments bundle so onActivityCreated can read them back;
     * videoDuration is in seconds.
     */
    public static SoundViewFragment newInstance(String audioFilePath, boolean isPlaying, float videoDuration) {
        Log.d(TAG, "newInstance: ");
        Bundle argsBundle = new Bundle();
        argsBundle.putString(ARG_AUDIO_FILE_PATH, audioFilePath);
        argsBundle.putBoolean(ARG_AUDIO_IS_PLAYING, isPlaying);
        argsBundle.putFloat(ARG_VIDEO_DURATION, videoDuration);
        SoundViewFragment fragment = new SoundViewFragment();
        fragment.setArguments(argsBundle);
        return fragment;
    }

    public SoundViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sound_view, container, false);

        // Fills mWaveformView and mMixTextView and attaches the click handlers; initWaveform and
        // setMixAudio need these fields.
        ButterKnife.bind(this, rootView);

        Log.d(TAG, "onCreateView");
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");
        Bundle argsBundle = getArguments();
        playing = argsBundle.getBoolean(ARG_AUDIO_IS_PLAYING);
        videoDuration = argsBundle.getFloat(ARG_VIDEO_DURATION);
        filePath = argsBundle.getString(ARG_AUDIO_FILE_PATH);

        // When savedInstanceState is non-null, the path is taken from STATE_ARG_FILE_NAME instead
        // of the arguments, and loading only starts if the result is non-empty.
        restoreState(savedInstanceState);
        Log.d(TAG, "onActivityCreated: fileName : " + filePath);
        if (!TextUtils.isEmpty(filePath))
            loadFromFile(filePath);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // restoring data
            filePath = savedInstanceState.getString(STATE_ARG_FILE_NAME, null);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ARG_FILE_NAME, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Cancels the loader and waits for it to end, then stops and frees the player.
        loadingCancelled = true;
        joinThread(loadThread);
        loadThread = null;
        releasePlayer(mediaPlayer);
        mediaPlayer = null;

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume soundFile" + soundFile);
        // This is the only listener call guarded against a null listener.
        if(interactionListener != null) {
            interactionListener.onFragmentResumed();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    /**
     * Stores the sound file and initializes the waveform view after a short delay.
     */
    public void setSoundFile(SoundFile soundFile) {
        Log.d(TAG, "setSoundFile : " + soundFile);
        this.soundFile = soundFile;
        // Message 0 is the only one initHandler acts on; onRemoveSoundClick removes it so that a
        // pending initialization is dropped.
        initHandler.sendEmptyMessageDelayed(0, 500);

    }

    /**
     * Uses the looper of the thread that creates the fragment, so initWaveform runs on that
     * thread.
     */
    private Handler initHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    initWaveform();
                    break;
            }
        }
    };

    /**
     * Order matters: the view gets the listener, duration and data before getPixelCount is read
     * into maxPos. For a new file the scroll state resets and the range becomes 0 to the video
     * length; endPos is then capped at the audio length and the view is drawn at once.
     */
    private void initWaveform() {

        Log.d(TAG, "initWaveFormView");
        mWaveformView.setListener(mWaveformListener);
        mWaveformView.setVideoDuration(videoDuration);
        mWaveformView.setSoundFile(soundFile);
        mWaveformView.setPlayback(0);

        maxPos = mWaveformView.getPixelCount();
        dragging = false;

        if (audioFileChanged) {
            offset = 0;
            targetOffset = 0;
            flingVelocity = 0;
            updatePlaybackRange();
        }

        // Keeps the selection end inside the audio.
        if (endPos > audioDurationMs) {
            endPos = audioDurationMs;
        }

        updateWaveform(0);
        audioFileChanged = false;
    }


    /**
     * Converts the video length to milliseconds; 12.5 s gives the range 0 to 12500.
     */
    private void updatePlaybackRange() {
        setPlaybackRange(0, (int) (videoDuration * 1000));

    }

    @OnClick(R.id.tvRemoveSound)
    public void onRemoveSoundClick(View view) {
        Log.d(TAG, "onRemoveSoundClick click");
        releasePlayer(mediaPlayer);
        mediaPlayer = null;
        loadingCancelled = true;
        // The removed file's pending initWaveform would show a null sound file.
        initHandler.removeMessages(0);
        // The listener is called here without a null check.
        interactionListener.onRemoveSoundRequested();
        mWaveformView.clearSoundFile();
        soundFile = null;
        mWaveformView.invalidate();
        // Removing a sound turns mixing back on and reports it, whereas loadFromFile turns it off.
        setMixAudio(true);
    }

    @OnClick(R.id.tvChangeSound)
    public void onChangeSoundClick(View view) {
        Log.d(TAG, "onChangeSoundClick click");
        interactionListener.onChangeSoundRequested();
    }

    @OnClick(R.id.tvAudioMix)
    public void onAudioMixClick(TextView view) {
        Log.d(TAG, "onAudioMixClick click");
        setMixAudio(!mixAudio);
    }

    private void setMixAudio(boolean mixAudio) {
        this.mixAudio = mixAudio;
        // The label shows the string for the opposite of the current state.
        mMixTextView.setText(mixAudio ? R.string.audio_mix_off : R.string.audio_mix_on);

        interactionListener.onMixChanged(mixAudio);
    }

    /**
     * Runs once per frame: moves the playback head, advances any fling or easing, converts offset
     * into a millisecond range, pushes the selection and schedules the next redraw. It is
     * synchronized with playAudio and pauseAudio.
     */
    private synchronized void updateWaveform(int delay) {
        if (playing) {
            int now = getCurrentPlayPosition();
            // Converts the player's position in milliseconds to zoomed pixels for the playback
            // head.
            int pixels = mWaveformView.millisToZoomedPixels(now);
            mWaveformView.setPlayback(pixels);
        }

        if (!dragging) {
            if (flinging) {
                if (flingVelocity != 0) {
                    // decelerate the fling step by step
                    int offsetDelta = flingVelocity / 30;
                    if (flingVelocity > 80) {
                        flingVelocity -= 80;
                    } else if (flingVelocity < -80) {
                        flingVelocity += 80;
                    } else {
                        flingVelocity = 0;
                        resetFling();
                    }

                    offset += offsetDelta;

                    // Keeps the visible window inside the waveform; with maxPos 2000 and viewWidth
                    // 500 the offset stops at 1500. The zero check runs afterwards, so it wins
                    // when the waveform is narrower than the view.
                    if (offset + viewWidth > maxPos) {
                        offset = maxPos - viewWidth;
                        resetFling();
                    }
                    if (offset < 0) {
                        offset = 0;
                        mWaveformView.setPlayback(0);
                        resetFling();
                    }
                    // Keeps the easing target on the current position so that nothing jumps back
                    // after the fling.
                    targetOffset = offset;
                } else {
                    // move the offset gradually towards the target offset
                    int offsetDelta = targetOffset - offset;

                    if (offsetDelta > 10) {
                        offsetDelta = offsetDelta / 10;
                    } else if (offsetDelta > 0) {
                        offsetDelta = 1;
                    } else if (offsetDelta < -10) {
                        offsetDelta = offsetDelta / 10;
                    } else if (offsetDelta < 0) {
                        offsetDelta = -1;
                    } else {
                        offsetDelta = 0;
                    }
                    offset += offsetDelta;
                }
            }
        }

        // Recomputes the range only when the offset no longer matches the pixel position of the
        // current start.
        if (mWaveformView.isDataReady() && mWaveformView.millisToPixels(startPos) != offset) {
            // startPos briefly holds the pixel offset so it can be converted to seconds;
            // setPlaybackRange below replaces both bounds with milliseconds.
            startPos = offset;

            double startTimeS = mWaveformView.pixelsToSeconds(startPos);
            // The window always spans the video length: a start at 3.2 s with a 10 s video gives
            // 3200 to 13200 ms.
            double endTimeS = startTimeS + videoDuration;
            endPos = mWaveformView.secondsToZoomedPixels(endTimeS);
            setPlaybackRange((int) (startTimeS * 1000), (int) (endTimeS * 1000));

        }

        mWaveformView.setSelection(startPos, endPos, offset);
        // The delay is 0 for immediate redraws and 41 ms from onWaveformDrawn, about 24 frames per
        // second.
        mWaveformView.invalidateDelayed(delay);
        // After a fling stops, the new start is applied and a seek is requested once.
        if (needsPixelOffsetReset) {
            mWaveformView.setPixelOffsetAtStart(startPos);
            interactionListener.onSeekRequested(true);
            needsPixelOffsetReset = false;
        }
    }

    private void resetFling() {
        flingVelocity = 0;
        flinging = false;
        needsPixelOffsetReset = true;
    }

    private WaveformView.WaveformListener mWaveformListener = new WaveformView.WaveformListener() {

        // Each finished draw remeasures the view and schedules another update while easing,
        // playback or a fling is active; when none is, the redraw loop stops.
        @Override
        public void onWaveformDrawn() {
            viewWidth = mWaveformView.getMeasuredWidth();
            if (targetOffset != offset) {
                updateWaveform(41);  // trigger another update
            } else if (playing) {
                updateWaveform(41);
            } else if (flingVelocity != 0) {
                updateWaveform(41);
            }
        }

        @Override
        public void onTouchDown(float x) {
            // dragging stops updateWaveform from animating, and zero velocity cancels any fling
            // motion.
            dragging = true;
            touchStartX = x;
            offsetAtTouch = offset;
            flingVelocity = 0;
        }

        @Override
        public void onTouchDrag(float x) {
            // Moving the finger left scrolls forward: offsetAtTouch 300, a touch start at 200 and
            // x at 150 give 350. clampOffset bounds this to 0..maxPos, then the next check bounds
            // it to maxPos-viewWidth.
            offset = clampOffset((int) (offsetAtTouch + (touchStartX - x)));
            if (offset > maxPos - viewWidth) {
                offset = maxPos - viewWidth;
            }
            updateWaveform(0);
        }

        @Override
        public void onTouchUp(boolean moveHappened) {
            dragging = false;
            // Pins the easing target so that the drag position is kept.
            targetOffset = offset;
            interactionListener.onDragEnded();
            updateWaveform(0);
            Log.d(TAG, "waveformTouchEnd: flinging: " + flinging + " moveHappend: " + moveHappened);
            // Both checks can pass, in which case the seek is requested twice.
            if (moveHappened) {
                interactionListener.onSeekRequested(true);
                mWaveformView.setPixelOffsetAtStart(startPos);
            }
            if (flinging) {
                flinging = false;
                interactionListener.onSeekRequested(true);
                mWaveformView.setPixelOffsetAtStart(startPos);
            }
        }

        @Override
        public void onFling(float vx) {

            dragging = false;
            flinging = true;
            targetOffset = offset;
            // Negated so that a leftward fling, like a leftward drag, increases the offset.
            flingVelocity = (int) (-vx);
            updateWaveform(0);
        }

    };


    /**
     * Bounds the value to 0..maxPos only; callers that need the visible window inside the waveform
     * apply maxPos-viewWidth themselves.
     */
    private int clampOffset(int offset) {
        if (offset < 0) {
            offset = 0;
        } else if (offset > maxPos) {
            offset = maxPos;
        }
        return offset;
    }


    /**
     * User-friendly description of this object.
     */
    @Override
    public String toString() {
        return super.toString() + " soundFile: " + soundFile;
    }

    /**
     * Reads the specified audio file.
     */
    public void loadFromFile(String fileName) {
        Log.d(TAG, "loadFromFile: fileName: " + fileName);
        // A load still running for an earlier file ends before this one starts, and its queued
        // results are dropped.
        loadingCancelled = true;
        joinThread(loadThread);
        onLoadedHandler.removeCallbacksAndMessages(null);

        // Marks the file as new so that initWaveform resets scrolling once the data arrives.
        audioFileChanged = true;
        file = new File(fileName);
        releasePlayer(mediaPlayer);
        mediaPlayer = null;
        // MediaPlayer.create returns null when the file can't be opened, which takes the error
        // branch below.
        mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
        if (mediaPlayer != null) {
            audioDurationMs = mediaPlayer.getDuration();
            // Rejects audio shorter than the video: 12000 ms of audio with a 15 s video fails, and
            // the method returns before the mix state is touched.
            if (audioDurationMs < videoDuration * 1000) {
                reportLoadResult(null, "Error: Audio file is too short");
                releasePlayer(mediaPlayer);
                mediaPlayer = null;
                return;
            }
            // Cleared only after the checks pass, so the progress listener reports not cancelled
            // to the new loader.
            loadingCancelled = false;


            loadThread = new Thread() {
                @Override
                public void run() {
                    try {
                        soundFile = SoundFile.create(file.getAbsolutePath(), progressListener);

                    } catch (IOException | SoundFile.InvalidInputException e) {
                        e.printStackTrace();
                        // A decoding failure is reported from the loader thread itself, not
                        // through onLoadedHandler.
                        reportLoadResult(null, "Error reading file");
                    }
                }
            };

            loadThread.start();
        } else {
            reportLoadResult(null, "Error reading file");
        }

        // Runs both after a load has started and after the player failed to open; mixing is
        // switched off and reported.
        setMixAudio(false);
    }

    /**
     * Applies a loaded sound file, or marks loading as cancelled, and reports the result.
     */
    private void reportLoadResult(final SoundFile soundFile, final String message) {
        // A null file means failure: the load is marked cancelled and failed is passed as true.
        if (soundFile != null) {
            setSoundFile(soundFile);
        } else {
            loadingCancelled = true;
        }

        // The message is sent on success too; failed tells the listener whether it applies.
        interactionListener.onLoadResult(soundFile == null, message);
    }

    public synchronized void pauseAudio() {
        Log.d(TAG, "AudioPlayer audioPause");
        // Clearing playing stops updateWaveform from moving the playback head, and the redraw loop
        // ends unless another animation runs.
        playing = false;
        mWaveformView.invalidate();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public synchronized void playAudio(boolean restart) {
        Log.d(TAG, "AudioPlayer audioPlay start restart: " + restart);
        // Does nothing without a player, for example before loading or after removal.
        if (mediaPlayer == null)
            return;
        else {

            playing = true;
            flingVelocity = 0;

            mWaveformView.invalidate();
            try {
                // restart seeks to the selection start in milliseconds; otherwise playback resumes
                // where the player stopped.
                if (restart) {
                    mediaPlayer.seekTo(startPos);

                    Log.d(TAG, "audioPlay: mStartPos: " + startPos);
                }

                mediaPlayer.start();
            } catch (Exception ex) {
                playing = false;
                Toast.makeText(getActivity(), R.string.play_error, Toast.LENGTH_SHORT).show();
                Log.d(TAG, "exception " + getString(R.string.play_error));
            }
        }
    }

    /**
     * Returns 0 when there is no player.
     */
    public int getCurrentPlayPosition() {
        if (mediaPlayer == null)
            return 0;
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Blocks the calling thread until the loader ends; an interrupt is logged and the wait is
     * abandoned.
     */
    private void joinThread(Thread thread) {
        if (thread != null && thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the values as given, in milliseconds, with no clamping to the audio length.
     */
    public void setPlaybackRange(int playStartMS, int playEndMS) {
        startPos = playStartMS;
        endPos = playEndMS;


    }


    /**
     * Stops, then releases; callers null their own field afterwards, since this method only
     * receives a copy of the reference.
     */
    private void releasePlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }


    /**
     * Callbacks from this fragment to its host. onSeekRequested is always called with true here,
     * and onLoadResult receives failed as true when no sound file was loaded.
     */
    public interface SoundViewInteractionListener {
        void onLoadResult(boolean failed, String message);

        void onSeekRequested(boolean renewOffset);

        void onMixChanged(boolean mixAudio);

        void onChangeSoundRequested();

        void onRemoveSoundRequested();

        void onFragmentResumed();

        void onDragEnded();
    }
}
