/*
 * Renders the clip frame by frame on the GL thread. Each player decodes into a Surface over a
 * SurfaceTexture bound to an external texture, and onFrameAvailable asks the view for a render.
 * onDrawFrame then latches both textures, loads the mask for the frame that matches the play
 * position and draws through a VideoShader that draw builds lazily. Filter and background changes
 * only set shaderDirty, so the shader is rebuilt on the next draw. Recording and takePhoto reuse
 * draw with an offscreen framebuffer bound, and PlayerListener turns the clip's end into a stopped
 * recording, a main-thread callback and looping.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import org.bytedeco.opencv.opencv_core.Mat;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.soldevik.solo.SoloApp;
import tv.soldevik.solo.encoder.MediaEncoder;
import tv.soldevik.solo.encoder.MediaMuxerWrapper;
import tv.soldevik.solo.encoder.MediaVideoEncoder;
import tv.soldevik.solo.enums.VideoType;
import tv.soldevik.solo.exo.DemoPlayer;
import tv.soldevik.solo.exo.ExtractorRendererBuilder;
import tv.soldevik.solo.helpers.MaskHelper;
import tv.soldevik.solo.helpers.MediaHelpers;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.interfaces.OnCompletionListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.model.CompressedMaskModel;
import tv.soldevik.solo.opengl.FilterManager;
import tv.soldevik.solo.opengl.FilterType;
import tv.soldevik.solo.opengl.ShaderUtils;
import tv.soldevik.solo.opengl.VideoShader;
import tv.soldevik.solo.opengl.effects.NoEffect;
import tv.soldevik.solo.opengl.effects.ShaderEffect;
import tv.soldevik.solo.tasks.SaveBitmapToFileTask;

/**
 * Draws the playing clip through VideoShader with the person mask of the frame on screen (from
 * MaskStorageManager), the portrait and background filters and, when shown, a custom background
 * video. While recording every frame is drawn once more into a texture that the video encoder
 * takes. A photo arrives as a one-clip video, so its frame is a player texture too; its
 * background stays on its first frame. The public methods run on the GL thread, but isRecording
 * and isPlayRequested.
 */
public class VideoViewRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private static final String TAG = "VideoViewRenderer";
    /**
     * A 4x4 identity texture matrix is given to the encoder with each recorded frame, so the
     * framebuffer texture is sampled as it is.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final Context context;
    private final GLSurfaceView view;
    private final boolean isPhoto;
    /**
     * Posts callbacks to the main thread, because draws and the handling of a clip's end run on
     * the GL thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DemoPlayer player;
    private DemoPlayer bgPlayer;
    private SurfaceTexture surfaceTexture;
    private SurfaceTexture bgSurfaceTexture;
    private Surface surface;
    private Surface bgSurface;
    /**
     * These external textures are fed by the clip player and the background player through their
     * SurfaceTextures.
     */
    private int frameTexture;
    private int bgTexture;
    /**
     * Holds the luminance mask of maskFrame, which the shader samples alongside the frame.
     */
    private int maskTexture;
    /**
     * This is the offscreen target for recording and photos: its texture is sized to the view in
     * onSurfaceChanged and is the texture handed to the encoder.
     */
    private int frameBuffer;
    private int frameBufferTexture;
    private int width;
    private int height;

    private VideoShader shader;
    /**
     * True when the shader must be rebuilt before the next draw: at start, after a new GL surface,
     * after a size change and after a filter or background change.
     */
    private boolean shaderDirty = true;
    private ShaderEffect portraitEffect = new NoEffect();
    private ShaderEffect backgroundEffect = new NoEffect();
    private boolean showCustomBackground;

    /**
     * The frame count used to map between play position and mask frame, in both directions; it
     * must be set before the first draw.
     */
    private int totalFramesCount;
    /**
     * The frame whose mask is in maskTexture; -1 means only the placeholder is loaded, so any real
     * frame differs from it and triggers a load.
     */
    private int maskFrame = -1;
    /**
     * These are volatile because isPlayRequested and isRecording may read them from threads other
     * than the GL thread.
     */
    private volatile boolean playRequested;
    private volatile boolean recording;
    private MediaMuxerWrapper muxer;
    private MediaVideoEncoder videoEncoder;
    private OnCompletionListener onCompletionListener;

    public VideoViewRenderer(Context context, GLSurfaceView view, boolean isPhoto) {
        this.context = context;
        this.view = view;
        this.isPhoto = isPhoto;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        frameTexture = ShaderUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR);
        bgTexture = ShaderUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR);
        // Until the first mask arrives the whole frame counts as the person.
        maskTexture = ShaderUtils.createTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NEAREST);
        // A single byte of 255 fills the 1x1 texture, and sampling stretches it over the whole
        // frame.
        ShaderUtils.loadLuminance(maskTexture, 1, 1, ByteBuffer.allocateDirect(1).put(0, (byte) 255));
        // A new GL context has a fresh mask texture, so which frame was loaded is forgotten.
        maskFrame = -1;
        frameBufferTexture = ShaderUtils.createTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
        frameBuffer = ShaderUtils.createFramebuffer();
        // Each SurfaceTexture wraps its external texture and reports new frames to this renderer;
        // the Surface around it is what a player decodes into.
        surfaceTexture = new SurfaceTexture(frameTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
        bgSurfaceTexture = new SurfaceTexture(bgTexture);
        bgSurfaceTexture.setOnFrameAvailableListener(this);
        bgSurface = new Surface(bgSurfaceTexture);
        // Players that were set before the GL surface existed, or that outlived a lost context,
        // are reattached to the new surfaces.
        if (player != null) {
            player.setSurface(surface);
        }
        if (bgPlayer != null) {
            bgPlayer.setSurface(bgSurface);
        }
        // The old shader belonged to the previous context, so a new one is built on the next draw.
        shaderDirty = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // The offscreen texture matches the view size, so recordings and photos come out at the
        // on-screen size.
        ShaderUtils.attachTexture(frameBuffer, frameBufferTexture, width, height);
        shaderDirty = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Latches the newest decoded frame of each player into its external texture; this has to
        // run on the GL thread that owns those textures.
        surfaceTexture.updateTexImage();
        bgSurfaceTexture.updateTexImage();
        // The frame on screen follows from the play position: frames are spread evenly over the clip.
        updateMask(Math.round((float) player.getCurrentPosition() * totalFramesCount / player.getDuration()));
        if (recording) {
            // While recording, the frame is drawn into the framebuffer first and then once more on
            // screen; the encoder is signalled with frameAvailableSoon after the offscreen draw.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            draw();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            videoEncoder.frameAvailableSoon(IDENTITY);
        }
        draw();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // SurfaceTexture may call this on any thread, so it only asks the view to render, and
        // onDrawFrame does the latching on the GL thread.
        view.requestRender();
    }

    private void updateMask(int frame) {
        // A frame's mask is never decoded twice in a row.
        if (frame == maskFrame) {
            return;
        }
        CompressedMaskModel model = SoloApp.getInstance().getMaskStorageManager().getMask(frame);
        // If no mask is stored for this frame yet, the previous mask stays and maskFrame is left
        // unchanged, so a later draw of the same frame tries again.
        if (model != null) {
            Mat mask = MaskHelper.decompressMask(model.getCompressedBytes(), true);
            // The decoded Mat's bytes go straight into the texture, one byte per pixel at the
            // mask's own size, and the Mat is released after the upload.
            ShaderUtils.loadLuminance(maskTexture, mask.cols(), mask.rows(), (ByteBuffer) mask.createBuffer());
            mask.release();
            maskFrame = frame;
        }
    }

    /**
     * A changed filter or background builds a new shader around the same effects, which keep
     * their strengths.
     */
    private void draw() {
        // Rebuilding lazily here folds several setter calls into one new shader, and the old
        // shader is destroyed before its replacement is made.
        if (shaderDirty) {
            if (shader != null) {
                shader.destroy();
            }
            shader = new VideoShader(false, showCustomBackground, portraitEffect, backgroundEffect);
            shader.setOutputSize(width, height);
            shaderDirty = false;
        }
        // The viewport is set on every draw because the same method draws into the framebuffer and
        // onto the screen, both at width x height.
        GLES20.glViewport(0, 0, width, height);
        if (showCustomBackground) {
            shader.drawWithBackground(frameTexture, maskTexture, bgTexture);
        } else {
            shader.drawFrame(frameTexture, maskTexture);
        }
    }

    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    /**
     * The player is prepared at once, so its duration is known before the surface exists.
     */
    public void setPlayer(DemoPlayer player) {
        // Setting the same player again is ignored, so it never gets a second listener or a second
        // prepare.
        if (player == this.player) {
            return;
        }
        this.player = player;
        if (player != null) {
            // The listener is added before prepare so that it sees the change from preparing to
            // ready and can show the first frame.
            player.addListener(new PlayerListener(player, true));
            // Without a surface yet, onSurfaceCreated attaches the player later.
            if (surface != null) {
                player.setSurface(surface);
            }
            player.prepare();
        }
    }

    public void setTotalFramesCount(int totalFramesCount) {
        this.totalFramesCount = totalFramesCount;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Records what is drawn until the clip ends; the listener gets the file on the main thread.
     */
    public void startRecording(final String path, final SurfaceRecordListener listener) {
        try {
            // The encoder is built at the current width and height, so this must come after
            // onSurfaceChanged.
            muxer = new MediaMuxerWrapper(path);
            videoEncoder = new MediaVideoEncoder(muxer, new MediaEncoder.MediaEncoderListener() {
                // eglGetCurrentContext returns the context current on the thread that runs
                // onPrepared; the encoder gets it together with frameBufferTexture, the texture
                // that draw fills while recording.
                @Override
                public void onPrepared(MediaEncoder encoder) {
                    ((MediaVideoEncoder) encoder).setEglContext(EGL14.eglGetCurrentContext(), frameBufferTexture, false);
                }

                @Override
                public void onStopped(MediaEncoder encoder) {
                }

                // onEnded stops the muxer, and the path reaches the listener only from this
                // callback.
                @Override
                public void onRecordingFinished(MediaEncoder encoder) {
                    listener.onRecordFinished(path);
                }
            }, width, height);
            muxer.prepare();
            muxer.startRecording();
            // Only once the muxer has started does onDrawFrame begin feeding frames.
            recording = true;
        } catch (IOException e) {
            // On failure, recording stays false and the listener is never called.
            Log.e(TAG, "startRecording", e);
        }
    }

    public void takePhoto(String path, final FileSavedListener listener) {
        // Drawing with the framebuffer bound and reading before unbinding captures the filtered
        // frame at view size rather than the window's contents.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        draw();
        final Bitmap photo = ShaderUtils.readPixels(width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        final SaveBitmapToFileTask task = new SaveBitmapToFileTask(true, path, listener);
        // The bitmap is handed to the saving task on the main thread, while the GL thread only
        // renders and reads.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.execute(photo);
            }
        });
    }

    /**
     * Shows the given frame while not playing, e.g. the one whose mask just arrived.
     */
    public void scheduleFrameDraw(int frame) {
        // The call is ignored while playing, since the player then moves on its own. Otherwise
        // frame maps to position the inverse way of onDrawFrame: frame 15 of 30 in a 3000 ms clip
        // seeks to 1500 ms.
        if (!playRequested) {
            player.seekTo(frame * player.getDuration() / totalFramesCount);
        }
    }

    public void play(boolean fromStart) {
        playRequested = true;
        if (fromStart) {
            player.seekTo(0);
        }
        player.setPlayWhenReady(true);
        if (bgPlayer != null) {
            bgPlayer.setPlayWhenReady(!isPhoto);
        }
    }

    public void stopPlayback() {
        playRequested = false;
        player.setPlayWhenReady(false);
        if (bgPlayer != null) {
            bgPlayer.setPlayWhenReady(false);
        }
    }

    public boolean isPlayRequested() {
        return playRequested;
    }

    /**
     * Hiding the custom background also drops its player.
     */
    public void setShowCustomBackground(boolean show) {
        showCustomBackground = show;
        if (!show && bgPlayer != null) {
            // Once released and dropped, the background needs a new setVideoUri call to be shown
            // again.
            bgPlayer.release();
            bgPlayer = null;
        }
        shaderDirty = true;
        view.requestRender();
    }

    /**
     * Loads the custom background video, silent, looping along with the clip.
     */
    public void setVideoUri(Uri uri, VideoType videoType) {
        Log.d(TAG, "setVideoUri " + videoType + " " + uri);
        if (bgPlayer != null) {
            // Any previous background player is released before its replacement is made.
            bgPlayer.release();
        }
        bgPlayer = new DemoPlayer(new ExtractorRendererBuilder(context, MediaHelpers.buildUserAgent(context, "ExoPlayerDemo"), uri));
        bgPlayer.addListener(new PlayerListener(bgPlayer, false));
        bgPlayer.setVolume(0f);
        // Without a surface yet, onSurfaceCreated attaches the player when the GL surface comes.
        if (bgSurface != null) {
            bgPlayer.setSurface(bgSurface);
        }
        // The background starts at once if playback is already requested, so it runs alongside the
        // clip.
        bgPlayer.setPlayWhenReady(playRequested && !isPhoto);
        bgPlayer.prepare();
    }

    /**
     * category 0 is the portrait, 1 the background, any other both.
     */
    public void setSingleFilter(int category, FilterType type) {
        // With category 2, the portrait gets a new effect and the background receives that same
        // instance; category 1 makes a separate effect for the background alone.
        if (category != 1) {
            portraitEffect = FilterManager.createEffect(type);
        }
        if (category != 0) {
            // Both layers share one effect: VideoShader runs an effect class once.
            backgroundEffect = category == 1 ? FilterManager.createEffect(type) : portraitEffect;
        }
        shaderDirty = true;
        view.requestRender();
    }

    public void setTwoFilters(FilterType portraitType, FilterType backgroundType) {
        portraitEffect = FilterManager.createEffect(portraitType);
        backgroundEffect = FilterManager.createEffect(backgroundType);
        shaderDirty = true;
        view.requestRender();
    }

    /**
     * The strength goes to the effects, which queue it for the next draw and keep it.
     */
    public void setFilterValue(int category, int value) {
        // After setSingleFilter with a category other than 0 or 1, both branches reach the one
        // shared effect, which gets the value twice.
        if (category != 1) {
            portraitEffect.setPercentage(value);
        }
        if (category != 0) {
            backgroundEffect.setPercentage(value);
        }
        view.requestRender();
    }

    /**
     * Once prepared a still player shows its first frame. The clip's end stops a recording, tells
     * the completion listener and loops while playing; a background just loops.
     */
    private class PlayerListener implements DemoPlayer.Listener {
        private final DemoPlayer listened;
        private final boolean clip;
        /**
         * Holds the previous playback state, so that a state is acted on only when it is entered
         * and not on every repeated report.
         */
        private int lastState = DemoPlayer.STATE_IDLE;

        PlayerListener(DemoPlayer listened, boolean clip) {
            this.listened = listened;
            this.clip = clip;
        }

        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            // Ready right after preparing while not set to play: seeking to 0 makes the still
            // player decode and show its first frame.
            if (playbackState == DemoPlayer.STATE_READY && lastState == DemoPlayer.STATE_PREPARING && !playWhenReady) {
                listened.seekTo(0);
            }
            // Only the change into ENDED counts, so a repeated ENDED report does not end the clip
            // twice; queueEvent moves the work to the GL thread, where recording and the muxer are
            // handled.
            if (playbackState == DemoPlayer.STATE_ENDED && lastState != DemoPlayer.STATE_ENDED) {
                view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onEnded();
                    }
                });
            }
            lastState = playbackState;
        }

        private void onEnded() {
            if (clip) {
                // Clearing recording on the GL thread before stopping the muxer means onDrawFrame
                // feeds no frame after the stop.
                if (recording) {
                    recording = false;
                    muxer.stopRecording();
                }
                // playRequested is read now, so the main-thread listener gets the state at the end
                // and not a later one.
                final boolean playing = playRequested;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCompletionListener.onCompletion(playing);
                    }
                });
            }
            // Both players loop only while playback is requested.
            if (playRequested) {
                listened.seekTo(0);
                listened.setPlayWhenReady(true);
            }
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, "player error", e);
        }
    }
}
