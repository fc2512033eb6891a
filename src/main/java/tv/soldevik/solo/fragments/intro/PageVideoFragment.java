/*
 * Plays one intro video page into a TextureView and then hands off to the camera. Once the view's
 * surface texture is available, a new MediaPlayer is prepared on it. Playback actually runs only
 * while playRequested and prepared are both set, through startPlayback. IntroVideoPlayEvent,
 * IntroVideoPauseEvent and the lifecycle callbacks drive playRequested and pause or resume the
 * player. When the video finishes, or the selfie container is tapped, handler message 0 clears
 * playRequested and posts SwitchToCameraEvent. All handler messages, player callbacks and events
 * share mediaPlayer, prepared, playRequested and the two pending message codes.
 */
package tv.soldevik.solo.fragments.intro;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.soldevik.ioijie.solo.R;
import tv.soldevik.solo.events.IntroVideoPauseEvent;
import tv.soldevik.solo.events.IntroVideoPlayEvent;
import tv.soldevik.solo.events.SwitchToCameraEvent;
import tv.soldevik.solo.utils.Utils;

public class PageVideoFragment extends BasePageFragment {
    @Bind(R.id.llTakeSelfieContainer)
    LinearLayout mTakeSelfieContainer;

    @Bind(R.id.tvIntroVideo)
    TextureView mVideoPreview;

    private Uri videoUri;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playRequested;
    // Message 0 switches to the camera, message 1 pauses playback
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("PageVideoFragment", "handleMessage: what" + " " + msg.what);
            // Message codes other than 0 and 1 are ignored.
            switch (msg.what) {
                case 0:
                    switchToCamera();
                    break;
                case 1:
                    pausePlayback();
                    break;
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d("PageVideoFragment", "onCompletion: ");
            // The camera switch waits 500 ms, and pausePlayback removes message 0, so a pause
            // during that window cancels the switch.
            handler.sendEmptyMessageDelayed(0, 500);
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d("PageVideoFragment", "onPrepared: ");
            // The player is started right away even if no play was requested. The pause queued 100
            // ms later stops it again unless startPlayback takes over first. For example, with
            // playRequested false, the video runs for about 100 ms and then message 1 pauses it.
            mediaPlayer.start();
            handler.sendEmptyMessageDelayed(1, 100);
            // prepared must be set before startPlayback, because startPlayback does nothing while
            // prepared is false.
            prepared = true;
            startPlayback();
        }
    };

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d("PageVideoFragment", "onSurfaceTextureAvailable: ");
            // Each available texture gets a new Surface and a new MediaPlayer.
            // onSurfaceTextureDestroyed releases the player, so at most one player is live per
            // texture.
            final Surface videoSurface = new Surface(surface);

            try {
                mediaPlayer = new MediaPlayer();
                // videoUri comes from onCreate, which runs before the view and its texture exist.
                mediaPlayer.setDataSource(getActivity(), videoUri);
                mediaPlayer.setSurface(videoSurface);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // prepareAsync returns at once, and preparedListener runs later when the player is
                // ready. Only IOException from setDataSource is caught, and in that case no player
                // gets prepared.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.d("PageVideoFragment", "onSurfaceTextureSizeChanged: ");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d("PageVideoFragment", "onSurfaceTextureDestroyed: ");
            // The player draws into this texture, so it goes with it; a texture that becomes
            // available again gets a new player. Returning true lets the view release the texture.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Clearing prepared keeps startPlayback from touching the released player until a new
            // one reports prepared.
            prepared = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * The video resource id travels in the arguments bundle, so the fragment can be recreated with
     * the same video.
     */
    public static PageVideoFragment newInstance(int videoResID) {
        Bundle args = new Bundle();
        args.putInt("ARG_VIDEO_ID", videoResID);
        PageVideoFragment page = new PageVideoFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This expects the arguments set by newInstance. Without them getArguments returns null
        // and this line throws.
        videoUri = Utils.getVideoUri(getActivity(), getArguments().getInt("ARG_VIDEO_ID"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_page_video, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The preview is sized as a square as wide as the display, for example 1080 by 1080 on a
        // 1080 by 1920 screen.
        mVideoPreview.setLayoutParams(new RelativeLayout.LayoutParams(size.x, size.x));

        mVideoPreview.setSurfaceTextureListener(surfaceTextureListener);
        mTakeSelfieContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("PageVideoFragment", "takeSelfie onClick");
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                // The switch is sent with no delay, unlike the 500 ms after completion, so a tap
                // moves to the camera on the next handler turn.
                handler.sendEmptyMessage(0);
            }
        });
    }

    private void startPlayback() {
        // mediaPlayer cannot be null here because prepared is set only from its prepared callback
        // and cleared when its texture is destroyed. seekTo(0) restarts the video from the
        // beginning; a pause still pending from onPrepared is dropped.
        if (playRequested && prepared && (!mediaPlayer.isPlaying() || handler.hasMessages(1))) {
            // Dropping the pending pause keeps the just-restarted video from stopping 100 ms after
            // onPrepared.
            handler.removeMessages(1);
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is checked first, so a repeated onStart does not register the fragment
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop means play and pause events are not received while the fragment
        // is stopped.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(IntroVideoPlayEvent event) {
        Log.d("PageVideoFragment", "IntroVideoPlayEvent onEvent");
        // The request is remembered, so a play event that arrives before the player is prepared
        // still starts playback in onPrepared.
        playRequested = true;
        startPlayback();
    }

    @Subscribe
    public void onEvent(IntroVideoPauseEvent event) {
        Log.d("PageVideoFragment", "IntroVideoPauseEvent onEvent");
        pausePlayback();
    }

    private void pausePlayback() {
        // Removing message 0 cancels any camera switch still waiting after completion.
        handler.removeMessages(0);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming replays from the start only when play was requested and the player is prepared.
        startPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    private void switchToCamera() {
        // Clearing the request keeps later onResume or onPrepared calls from restarting the video
        // after the hand-off.
        playRequested = false;
        EventBus.getDefault().post(new SwitchToCameraEvent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player may already be null if its texture was destroyed earlier.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
}
