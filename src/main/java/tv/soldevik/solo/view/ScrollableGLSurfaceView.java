/*
 * Renders one video or photo into a GLSurfaceView through ScrollableShader, redrawing only on
 * request. Touch gestures become pan and zoom changes that are queued to the GL thread. For video,
 * a MediaPlayer decodes into a SurfaceTexture that the renderer creates, and a handler polls the
 * position every 20 ms to loop or end the range. When recording, each frame is drawn a second time
 * into an offscreen framebuffer whose texture feeds MediaVideoEncoder. takePicture reads the
 * pixels back on the GL thread and saves them from the UI thread.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.soldevik.solo.encoder.MediaEncoder;
import tv.soldevik.solo.encoder.MediaMuxerWrapper;
import tv.soldevik.solo.encoder.MediaVideoEncoder;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.listeners.SurfaceRecordListener;
import tv.soldevik.solo.opengl.ScrollableShader;
import tv.soldevik.solo.opengl.ShaderUtils;
import tv.soldevik.solo.tasks.SaveBitmapToFileTask;

/**
 * Square preview of a gallery video or photo through ScrollableShader: drag pans, pinch zooms, a
 * tap clicks. A video plays its range [startMs, endMs] in a loop; recordVideo plays the range once
 * and records what is visible. Player calls run on the UI thread, GL calls on the GL thread.
 */
public class ScrollableGLSurfaceView extends GLSurfaceView {

    private static final String TAG = "ScrollableGLSurfaceView";
    /**
     * Passed to the encoder because the framebuffer texture already holds the picture in output
     * orientation.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    // GLUtils puts the first bitmap row at t = 0, the shader samples t = 0 at the bottom.
    private static final float[] FLIP = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
    private static final int RANGE_CHECK_MS = 20;

    private final boolean isPhoto;
    private final PreviewRenderer renderer = new PreviewRenderer();
    private final Handler handler = new Handler();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean scrollEnabled;
    private boolean zoomEnabled;

    private MediaPlayer player;
    private float volume = 1f;
    /**
     * The play range in player milliseconds; rangeCheck and the completion callback both end at
     * it.
     */
    private int startMs, endMs;
    private int totalFramesCount;
    private int rotation;
    private double frameRate;
    /**
     * Visible part as left, top, right, bottom fractions of the picture; setInputSize sets it and
     * resetRect applies it.
     */
    private float[] cropRect = {0, 0, 1, 1};

    private MediaMuxerWrapper muxer;
    /**
     * Written on the UI thread and by encoder callbacks, read in onRangeEnd.
     */
    private volatile boolean recording;

    /**
     * Polls because the player has no end-of-range callback; the check runs roughly every 20 ms,
     * so the range can overshoot endMs by about that much.
     */
    private final Runnable rangeCheck = new Runnable() {
        @Override
        public void run() {
            if (player.getCurrentPosition() >= endMs) {
                onRangeEnd();
            } else {
                handler.postDelayed(this, RANGE_CHECK_MS);
            }
        }
    };

    public ScrollableGLSurfaceView(Context context, boolean isPhoto) {
        super(context);
        this.isPhoto = isPhoto;
        // The shader needs an OpenGL ES 2 context.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        // Frames are drawn only after requestRender, which the gesture events, the photo upload
        // and every new video frame call.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distanceX, final float distanceY) {
                if (scrollEnabled && !scaleDetector.isInProgress()) {
                    // Android gives the scroll distance as previous minus current, so it is
                    // negated relative to the finger, then scaled to a fraction of the view.
                    final float panX = distanceX / getWidth();
                    // The sign is flipped again for Y, because screen Y grows downward.
                    final float panY = -distanceY / getHeight();
                    queueShaderEvent(new Runnable() {
                        @Override
                        public void run() {
                            renderer.shader.pan(panX, panY);
                        }
                    });
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // One zoom step is 1/70 of the visible size, so the steps follow the pinch.
                final float steps = (detector.getScaleFactor() - 1f) * 70f;
                if (zoomEnabled) {
                    queueShaderEvent(new Runnable() {
                        @Override
                        public void run() {
                            renderer.shader.zoom(steps);
                        }
                    });
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; onScroll checks isInProgress so a pinch does not also
        // pan.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    /**
     * Drops the current video or photo; the next one is set up from scratch.
     */
    public void clear() {
        pause();
        if (player != null) {
            player.release();
            player = null;
        }
        renderer.photo = null;
    }

    public void setTotalFramesCount(int totalFramesCount) {
        this.totalFramesCount = totalFramesCount;
    }

    public void setFramesRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * The visible part starts as the centred square of the picture as shown (rotation applied).
     */
    public void setInputSize(int width, int height) {
        // A 90 or 270 degree rotation swaps the sides as displayed.
        float w = rotation % 180 == 0 ? width : height;
        float h = rotation % 180 == 0 ? height : width;
        float side = Math.min(w, h);
        float left = (1f - side / w) / 2f;
        float top = (1f - side / h) / 2f;
        // For example, 1920x1080 at rotation 0 gives side 1080, left (1 - 0.5625) / 2 = 0.21875
        // and top 0, so the crop is {0.21875, 0, 0.78125, 1}; at rotation 90 the same margins go
        // to top and bottom.
        cropRect = new float[]{left, top, 1f - left, 1f - top};
        queueShaderEvent(new Runnable() {
            @Override
            public void run() {
                renderer.resetRect();
            }
        });
    }

    public void setPhotoBitmap(final Bitmap bitmap) {
        // The upload must run on the GL thread. Before the surface exists the texture is still 0,
        // so onSurfaceCreated uploads the stored bitmap later.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.photo = bitmap;
                renderer.uploadPhoto();
            }
        });
        requestRender();
    }

    public void setVideoFilePath(Uri uri) {
        player = new MediaPlayer();
        try {
            player.setDataSource(getContext(), uri);
            player.prepare();
        } catch (IOException e) {
            Log.e(TAG, "setVideoFilePath " + uri, e);
        }
        // The stored volume is applied so a volume set before the player existed still holds.
        player.setVolume(volume, volume);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onRangeEnd();
            }
        });
        // If the GL surface does not exist yet, onSurfaceCreated hands it to the player later.
        if (renderer.surface != null) {
            player.setSurface(renderer.surface);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void setPlayRange(int startMs, int endMs) {
        this.startMs = startMs;
        this.endMs = endMs;
    }

    public void setEndPos(int endMs) {
        this.endMs = endMs;
    }

    public int getRealVideoStartMS() {
        return startMs;
    }

    public int getSelectedPartDurationMS() {
        return endMs - startMs;
    }

    public void showFrame(int frame) {
        if (player != null && frame < totalFramesCount) {
            // Converts a frame index to milliseconds, e.g. frame 45 at 30 fps seeks to 1500.
            player.seekTo((int) (frame * 1000 / frameRate));
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void start(boolean fromStart) {
        if (player == null) {
            return;
        }
        if (fromStart) {
            player.seekTo(startMs);
        }
        player.start();
        // Removing the check first keeps repeated start calls from running two polls at once.
        handler.removeCallbacks(rangeCheck);
        handler.postDelayed(rangeCheck, RANGE_CHECK_MS);
    }

    public void pause() {
        handler.removeCallbacks(rangeCheck);
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * The range end stops a recording, otherwise the range plays again.
     */
    private void onRangeEnd() {
        // Reached from the poll or from playback completion, whichever comes first.
        if (recording) {
            pause();
            muxer.stopRecording();
        } else {
            start(true);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Records what is visible while the range plays once (the caller starts it); the listener gets
     * the file on the UI thread when it is complete.
     */
    public void recordVideo(final String path, final SurfaceRecordListener listener) {
        try {
            muxer = new MediaMuxerWrapper(path);
            new MediaVideoEncoder(muxer, new MediaEncoder.MediaEncoderListener() {
                @Override
                public void onPrepared(final MediaEncoder encoder) {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            ((MediaVideoEncoder) encoder).setEglContext(EGL14.eglGetCurrentContext(),
                                    renderer.frameBufferTexture, false);
                            renderer.encoder = (MediaVideoEncoder) encoder;
                        }
                    });
                }

                @Override
                public void onStopped(MediaEncoder encoder) {
                    renderer.encoder = null;
                }

                @Override
                public void onRecordingFinished(MediaEncoder encoder) {
                    recording = false;
                    listener.onRecordFinished(path);
                }
            }, getWidth(), getHeight());
            muxer.prepare();
            muxer.startRecording();
            recording = true;
        } catch (IOException e) {
            Log.e(TAG, "recordVideo", e);
        }
    }

    /**
     * Saves the visible square as a JPEG; the listener is called on the UI thread.
     */
    public void takePicture(final String path, final FileSavedListener listener) {
        final int width = getWidth();
        final int height = getHeight();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.shader != null) {
                    // Draws a fresh frame first so the read-back pixels match the current pan and
                    // zoom.
                    renderer.onDrawFrame(null);
                }
                final Bitmap picture = ShaderUtils.readPixels(width, height);
                // Saving is started from the UI thread so the GL thread is not held up by file
                // writing.
                post(new Runnable() {
                    @Override
                    public void run() {
                        new SaveBitmapToFileTask(true, path, listener).execute(picture);
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        pause();
        super.onPause();
    }

    public void release() {
        clear();
        // GL objects must be freed on the GL thread, so the renderer is released through the queue
        // after the player is gone.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
    }

    /**
     * Runs the shader change on the GL thread once the shader exists, then redraws.
     */
    private void queueShaderEvent(final Runnable event) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Events queued before onSurfaceCreated would find no shader, so they are dropped;
                // setInputSize's crop is reapplied by resetRect in onSurfaceCreated.
                if (renderer.shader != null) {
                    event.run();
                }
            }
        });
        requestRender();
    }

    private final class PreviewRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        ScrollableShader shader;
        /**
         * Written on the GL thread and read on the UI thread when a player is set up.
         */
        volatile Surface surface;
        volatile MediaVideoEncoder encoder;
        volatile Bitmap photo;
        /**
         * Backs the offscreen framebuffer and is shared with the encoder's EGL context.
         */
        int frameBufferTexture;
        private SurfaceTexture surfaceTexture;
        private int texture;
        private int frameBuffer;
        private int width, height;
        private final float[] stMatrix = new float[16];

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            shader = new ScrollableShader(isPhoto);
            resetRect();
            texture = ShaderUtils.createTexture(isPhoto ? GLES20.GL_TEXTURE_2D : GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                    GLES20.GL_LINEAR);
            frameBufferTexture = ShaderUtils.createTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
            frameBuffer = ShaderUtils.createFramebuffer();
            if (isPhoto) {
                uploadPhoto();
                return;
            }
            // A new GL context gets fresh objects; the previous SurfaceTexture and Surface are
            // released before they are replaced.
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surface.release();
            }
            surfaceTexture = new SurfaceTexture(texture);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
            // The player is used only on the UI thread, so the new surface is handed over by
            // posting.
            post(new Runnable() {
                @Override
                public void run() {
                    if (player != null) {
                        player.setSurface(surface);
                    }
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            shader.onOutputSizeChanged(width, height);
            // Keeps the offscreen texture the same size as the view, so recorded frames match the
            // screen.
            ShaderUtils.attachTexture(frameBuffer, frameBufferTexture, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glViewport(0, 0, width, height);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Photos use FLIP; video uses the SurfaceTexture's own transform for the latest frame.
            float[] matrix = FLIP;
            if (surfaceTexture != null) {
                // Latches the newest decoded frame into the external texture; this must happen on
                // the GL thread with the context current.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                matrix = stMatrix;
            }
            // Read once into a local because onStopped can clear the field from another thread
            // between the check and its use.
            MediaVideoEncoder videoEncoder = encoder;
            if (videoEncoder != null) {
                // The same picture is drawn twice, first offscreen for the encoder and then to the
                // screen.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
                shader.draw(texture, matrix);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                videoEncoder.frameAvailableSoon(IDENTITY);
            }
            shader.draw(texture, matrix);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // May come from any thread; requestRender is allowed from any thread and leads to
            // onDrawFrame, where the frame is latched.
            requestRender();
        }

        void resetRect() {
            shader.setRect(cropRect[0], cropRect[1], cropRect[2], cropRect[3]);
        }

        void uploadPhoto() {
            if (photo != null && texture != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, photo, 0);
            }
        }

        void release() {
            if (shader != null) {
                shader.destroy();
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surface.release();
            }
        }
    }
}
