/*
 * Video track encoder whose codec takes frames from an input Surface instead of byte buffers.
 * prepare creates the Surface; setEglContext, called afterwards, starts a render thread with its
 * own EGL context that shares textures with the caller's and draws into that Surface. Each
 * frameAvailableSoon(float[]) copies the texture matrix, wakes the render thread to draw one frame
 * and wakes the base class's drain thread. On stop the render thread is ended and joined before
 * the codec is told the stream ended, and the Surface is released after the codec.
 */
package tv.soldevik.solo.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import tv.soldevik.solo.opengl.ShaderUtils;

/**
 * H.264 track fed through the codec's input Surface. setEglContext starts a render thread whose EGL
 * context shares textures with the caller's; each frameAvailableSoon draws the texture (with its
 * texture matrix) into the Surface.
 */
public class MediaVideoEncoder extends MediaEncoder {

    /**
     * Passes the quad corners through unchanged and transforms texture coordinates by uTexMatrix,
     * as a SurfaceTexture's matrix requires.
     */
    public static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * Samples an external (OES) texture; chosen when externalTexture is true, otherwise the 2D
     * variant below is used.
     */
    public static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    /**
     * Corners of a full-viewport quad in triangle strip order, paired one to one with TEX_COORDS,
     * which span 0 to 1.
     */
    private static final float[] VERTICES = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] TEX_COORDS = {0, 0, 1, 0, 0, 1, 1, 1};
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final int width;
    private final int height;
    private Surface surface;
    private final Object renderSync = new Object();
    private final float[] texMatrix = new float[16];
    private EGLContext sharedContext;
    private int texId;
    private boolean externalTexture;
    /**
     * Frames requested since the last draw. The render thread resets it to zero, so requests that
     * pile up while it draws yield one frame with the newest matrix.
     */
    private int pendingFrames;
    private boolean renderStopped;
    private volatile Thread renderThread;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bit rate is 6.25 * 30 = 187.5 bits per pixel per second; for example, 640 x 480 gives
        // 57,600,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (6.25f * 30 * width * height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaCodec = MediaCodec.createEncoderByType("video/avc");
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Must be created between configure and start; setEglContext needs this surface, so
        // prepare has to run first.
        surface = mediaCodec.createInputSurface();
        mediaCodec.start();
        listener.onPrepared(this);
    }

    /**
     * sharedContext is the caller's current EGL context; texId an external (OES) texture in it.
     */
    public void setEglContext(EGLContext sharedContext, int texId) {
        setEglContext(sharedContext, texId, true);
    }

    public void setEglContext(EGLContext sharedContext, int texId, boolean externalTexture) {
        synchronized (renderSync) {
            this.sharedContext = sharedContext;
            this.texId = texId;
            this.externalTexture = externalTexture;
        }
        // Each call starts a new render thread, and Thread.start makes the values stored above
        // visible to it.
        renderThread = new Thread(renderLoop, "VideoEncoderRender");
        renderThread.start();
    }

    /**
     * Draws the texture into the codec once more; texMatrix is the SurfaceTexture's matrix.
     */
    public boolean frameAvailableSoon(float[] texMatrix) {
        synchronized (renderSync) {
            if (renderStopped) {
                return false;
            }
            // Copied under the lock because the render thread reads it under the same lock before
            // drawing.
            System.arraycopy(texMatrix, 0, this.texMatrix, 0, 16);
            pendingFrames++;
            renderSync.notifyAll();
        }
        // The base request makes the drain thread move the encoded output on to the muxer.
        return super.frameAvailableSoon();
    }

    /**
     * The render thread stops drawing before the codec is told the stream ended.
     */
    @Override
    protected void signalEndOfInputStream() {
        synchronized (renderSync) {
            renderStopped = true;
            renderSync.notifyAll();
        }
        // Null when setEglContext was never called, in which case nothing was drawn.
        if (renderThread != null) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A Surface-fed codec ends its input this way rather than with an empty flagged buffer, so
        // the base encode(null) path is not used.
        mediaCodec.signalEndOfInputStream();
        // Lets the final drain wait long enough for the end of stream buffer.
        setEndOfStream();
    }

    @Override
    protected void release() {
        super.release();
        if (surface != null) {
            // Freed only after the codec it fed has been released.
            surface.release();
        }
    }

    private final Runnable renderLoop = new Runnable() {
        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            // Asks for 8-bit RGBA, OpenGL ES 2 and a config the codec surface can record from.
            int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, new int[1], 0);
            // Passing sharedContext lets this context use the caller's texture texId.
            EGLContext context = EGL14.eglCreateContext(display, configs[0], sharedContext,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface,
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
            int program = ShaderUtils.createProgram(VERTEX_SHADER,
                    externalTexture ? FRAGMENT_SHADER_OES : FRAGMENT_SHADER_2D);
            int target = externalTexture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
            int positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
            int texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
            FloatBuffer vertices = floatBuffer(VERTICES);
            FloatBuffer texCoords = floatBuffer(TEX_COORDS);
            float[] matrix = new float[16];
            while (true) {
                synchronized (renderSync) {
                    while (pendingFrames == 0 && !renderStopped) {
                        try {
                            renderSync.wait();
                        } catch (InterruptedException e) {
                            // An interrupt is treated as a stop, so the loop exits and the EGL
                            // objects are still freed.
                            renderStopped = true;
                        }
                    }
                    if (renderStopped) {
                        break;
                    }
                    // The matrix is copied into a local array so the drawing below happens outside
                    // the lock.
                    pendingFrames = 0;
                    System.arraycopy(texMatrix, 0, matrix, 0, 16);
                }
                GLES20.glViewport(0, 0, width, height);
                GLES20.glUseProgram(program);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(target, texId);
                GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, matrix, 0);
                GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertices);
                GLES20.glEnableVertexAttribArray(positionLoc);
                GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glEnableVertexAttribArray(texCoordLoc);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glBindTexture(target, 0);
                // Stamped in nanoseconds from System.nanoTime; drain later overwrites the written
                // sample's time with getPtsUs in microseconds.
                EGLExt.eglPresentationTimeANDROID(display, eglSurface, System.nanoTime());
                EGL14.eglSwapBuffers(display, eglSurface);
            }
            // Cleanup runs on this thread, which owns the context: unbind it, destroy the surface
            // and context, then release the thread's EGL state.
            GLES20.glDeleteProgram(program);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
    };

    public static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Position reset to 0 so GL reads from the first value; each float takes 4 bytes in native
        // order.
        buffer.put(values).position(0);
        return buffer;
    }
}
