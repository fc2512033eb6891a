/*
 * The constructor starts a HandlerThread and posts initEgl first, so the EGL context and the three
 * textures exist before any render runs there. The setters store the frame, mask and background
 * under the object lock. applyFilter snapshots them, posts render to the GL thread, and posts the
 * resulting Bitmap back to the main looper. Each render uploads the inputs, builds a VideoShader
 * for the two filters, draws, reads the pixels and destroys the shader. shutdown posts EGL
 * teardown behind any queued renders.
 */
package tv.soldevik.solo.helpers;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.util.Pair;

import org.bytedeco.opencv.opencv_core.Mat;

import java.nio.ByteBuffer;

import tv.soldevik.solo.model.FilterItem;
import tv.soldevik.solo.opengl.FilterManager;
import tv.soldevik.solo.opengl.ShaderUtils;
import tv.soldevik.solo.opengl.VideoShader;

/**
 * Renders filter thumbnails of the first frame with its mask (and the custom background) on its
 * own thread, through an offscreen EGL pbuffer. Results come back on the main thread.
 */
public class FilterPreviewGenerator {

    public interface OnFilterAppliedListener {
        void onFilterApplied(Bitmap bitmap);
    }

    /**
     * All EGL and GL calls run on this thread, where the context is current.
     */
    private final HandlerThread thread = new HandlerThread("FilterPreviewGenerator");
    private final Handler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in initEgl and used only on the GL thread, as are context and surface.
     */
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;
    /**
     * Texture names are created once in initEgl and reused by every render, which re-uploads their
     * contents each time.
     */
    private int frameTexture;
    private int maskTexture;
    private int bgTexture;

    /**
     * Written by the setters from any thread, guarded by the object lock, and copied out by
     * applyFilter.
     */
    private Bitmap frame;
    private ByteBuffer mask;
    private int maskWidth;
    private int maskHeight;
    private Bitmap customBackground;
    private boolean useCustomBackground;

    public FilterPreviewGenerator() {
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                initEgl();
            }
        });
    }

    public synchronized void setFrame(Bitmap frame) {
        this.frame = frame;
    }

    /**
     * Copies the one-channel mask (0 or 255 per pixel).
     */
    public synchronized void setMask(Mat mask) {
        maskWidth = mask.cols();
        maskHeight = mask.rows();
        // A new direct buffer on each call, as GL uploads need, at one byte per pixel; for example
        // 640x480 gives 307200 bytes. Replacing the buffer rather than refilling it means a
        // snapshot already taken by applyFilter keeps its own data.
        this.mask = ByteBuffer.allocateDirect(maskWidth * maskHeight);
        this.mask.put((ByteBuffer) mask.createBuffer());
        // Rewinds so the upload reads from the first byte.
        this.mask.position(0);
    }

    public synchronized void setCustomBackground(Bitmap customBackground) {
        this.customBackground = customBackground;
    }

    public synchronized void setUseCustomBackground(boolean useCustomBackground) {
        this.useCustomBackground = useCustomBackground;
    }

    /**
     * filterModel holds the portrait filter first, the background filter second.
     */
    public void applyFilter(final Pair<FilterItem, FilterItem> filterModel, final OnFilterAppliedListener listener) {
        final Bitmap frame;
        final ByteBuffer mask;
        final int maskWidth;
        final int maskHeight;
        final Bitmap background;
        // Snapshot under the lock, so setter calls made after this do not change a render that is
        // already queued.
        synchronized (this) {
            frame = this.frame;
            mask = this.mask;
            maskWidth = this.maskWidth;
            maskHeight = this.maskHeight;
            // The background is passed only when it is both set and enabled; null selects the
            // mask-only draw path.
            background = useCustomBackground ? customBackground : null;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // setFrame must have been called first, because render reads the frame's size
                // without a null check.
                final Bitmap result = render(filterModel, frame, mask, maskWidth, maskHeight, background);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Delivered on the main thread in the order of the applyFilter calls,
                        // since both handlers run their queues in order.
                        listener.onFilterApplied(result);
                    }
                });
            }
        });
    }

    public void shutdown() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unbinds the context before destroying it; this runs after any renders already
                // queued.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglReleaseThread();
            }
        });
        // quitSafely still runs the messages already queued, including the teardown above, and
        // then stops the looper.
        thread.quitSafely();
    }

    private void initEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Takes the first config that matches RGBA8888 and supports ES 2.0 and pbuffers.
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, new int[1], 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer is only an offscreen surface for the context to be current on.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 256, EGL14.EGL_HEIGHT, 256, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
        frameTexture = ShaderUtils.createTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
        // Nearest filtering keeps mask edges hard instead of blending them into in-between values;
        // the frame and background use linear filtering.
        maskTexture = ShaderUtils.createTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_NEAREST);
        bgTexture = ShaderUtils.createTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR);
    }

    private Bitmap render(Pair<FilterItem, FilterItem> filterModel, Bitmap frame, ByteBuffer mask,
                          int maskWidth, int maskHeight, Bitmap background) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // The frame sets the output size; the mask and background are uploaded at their own sizes.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frame, 0);
        if (mask != null) {
            ShaderUtils.loadLuminance(maskTexture, maskWidth, maskHeight, mask);
        } else {
            // Without a mask, a 1x1 texture holding 255 is loaded, so every pixel samples the full
            // mask value.
            ShaderUtils.loadLuminance(maskTexture, 1, 1, ByteBuffer.allocateDirect(1).put(0, (byte) 255));
        }
        if (background != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bgTexture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, background, 0);
        }
        // A new shader for each render, built for the background path only when a background is
        // given, and destroyed once the pixels are read.
        VideoShader shader = new VideoShader(true, background != null,
                FilterManager.createEffect(filterModel.first.getType()),
                FilterManager.createEffect(filterModel.second.getType()));
        shader.setOutputSize(width, height);
        // The first filter's power goes to slot 0 and the second's to slot 1, matching the order
        // of the effects above.
        shader.setFilterPercentage(0, filterModel.first.getPower());
        shader.setFilterPercentage(1, filterModel.second.getPower());
        GLES20.glViewport(0, 0, width, height);
        if (background != null) {
            shader.drawWithBackground(frameTexture, maskTexture, bgTexture);
        } else {
            shader.drawFrame(frameTexture, maskTexture);
        }
        // Read back from the current surface after drawing.
        Bitmap result = ShaderUtils.readPixels(width, height);
        shader.destroy();
        return result;
    }
}
