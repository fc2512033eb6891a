/*
 * Wraps one MediaPlayer in a small state machine. prepare runs the RendererBuilder to set the data
 * source and starts asynchronous preparation; onPrepared moves the state to READY and starts
 * playback if playWhenReady was already set; onCompletion moves it to ENDED. Every state change
 * goes through reportState, which notifies all Listeners. Errors reach Listeners as exceptions,
 * and info codes go to the single InfoListener. The synchronized control methods and the
 * MediaPlayer callbacks share playbackState.
 */
package tv.soldevik.solo.exo;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The demo player's interface over android.media.MediaPlayer. Callbacks come on the looper of the
 * thread that built the player.
 */
public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player, MediaPlayer mediaPlayer) throws IOException;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);
    }

    public interface InfoListener {
        void onInfo(int what, int extra);
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    /**
     * States are compared by number: READY and ENDED are the only values at or above STATE_READY,
     * and both mean the MediaPlayer is prepared.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    private static final long UNKNOWN_TIME = -1;

    private final RendererBuilder rendererBuilder;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;
    /**
     * Volatile because prepare and getDuration read it without taking the lock.
     */
    private volatile int playbackState = STATE_IDLE;
    /**
     * Stored even before preparation, and onPrepared reads it to decide whether to start.
     */
    private boolean playWhenReady;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void prepare() {
        // Only a call made in IDLE does anything; a call while preparing, ready or ended is
        // ignored.
        if (playbackState != STATE_IDLE) {
            return;
        }
        try {
            rendererBuilder.buildRenderers(this, mediaPlayer);
            mediaPlayer.prepareAsync();
            // Reported only after prepareAsync returns; on an IOException the state stays IDLE and
            // no state change is reported.
            reportState(STATE_PREPARING);
        } catch (IOException e) {
            if (internalErrorListener != null) {
                internalErrorListener.onRendererInitializationError(e);
            }
            for (Listener listener : listeners) {
                listener.onError(e);
            }
        }
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // Before preparation only the flag is stored. From ENDED, start plays again and the state
        // goes back to READY.
        if (playbackState >= STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
                playbackState = STATE_READY;
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        // Reported on every call, even when nothing changed, for example PREPARING with the new
        // flag.
        reportState(playbackState);
    }

    public synchronized void seekTo(long positionMs) {
        if (playbackState >= STATE_READY) {
            // Milliseconds are narrowed to int for MediaPlayer.seekTo, and calls made before READY
            // are dropped.
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public long getDuration() {
        return playbackState >= STATE_READY ? mediaPlayer.getDuration() : UNKNOWN_TIME;
    }

    public synchronized long getCurrentPosition() {
        return playbackState >= STATE_READY ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    public synchronized void release() {
        playbackState = STATE_IDLE;
        mediaPlayer.release();
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        playbackState = STATE_READY;
        if (playWhenReady) {
            mediaPlayer.start();
        }
        reportState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        reportState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (Listener listener : listeners) {
            listener.onError(new Exception("MediaPlayer error " + what + " " + extra));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion; playbackState is left unchanged.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (infoListener != null) {
            infoListener.onInfo(what, extra);
        }
        return false;
    }

    private void reportState(int state) {
        // Listeners run synchronously on the calling thread, and inside the lock when called from
        // synchronized methods.
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }
}
