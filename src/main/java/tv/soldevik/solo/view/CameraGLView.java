/*
 * Shows the camera preview through OpenGL and can feed the same frames to a video encoder or save
 * one frame as a picture. The UI thread owns the Camera and opens it on resume. The GL thread owns
 * the renderer, which creates the OES texture and its SurfaceTexture when the surface is created.
 * The preview needs both, so startPreview is called from both sides and acts only once both exist.
 * Each new camera frame requests a render. onDrawFrame draws it to the view and hands the encoder
 * a matrix for the video size.
 */
package tv.soldevik.solo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.soldevik.solo.encoder.MediaVideoEncoder;
import tv.soldevik.solo.interfaces.FileSavedListener;
import tv.soldevik.solo.opengl.ShaderUtils;
import tv.soldevik.solo.tasks.SaveBitmapToFileTask;

/**
 * Camera preview on GL: the camera writes into an external (OES) texture, which is drawn upright,
 * cropped to the view (front camera mirrored) and, while recording, cropped to the video size into
 * the video encoder. The camera is opened on resume and released on pause.
 */
public class CameraGLView extends GLSurfaceView {

    private static final String TAG = "CameraGLView";

    private Camera camera;
    private int cameraId;
    /**
     * The requested flash mode, kept so openCamera applies it again whenever the camera is
     * reopened.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    /**
     * Portrait video size. It is also the target used by choosePreviewSize.
     */
    private int videoWidth = 480;
    private int videoHeight = 640;
    private final CameraRenderer renderer = new CameraRenderer();

    public CameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        // Frames are drawn only on requestRender, which onFrameAvailable calls for each camera
        // frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
        // With no open camera, the mode is only stored, and openCamera applies it later.
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            applyFlashMode(params);
            camera.setParameters(params);
        }
    }

    public void setCameraId(int cameraId) {
        // The camera is reopened only when one is open; otherwise the new id takes effect on the
        // next resume.
        if (this.cameraId != cameraId) {
            this.cameraId = cameraId;
            if (camera != null) {
                releaseCamera();
                openCamera();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    /**
     * GLSurfaceView.onPause returns once the GL thread has paused, which drops its context and so
     * the camera texture.
     */
    @Override
    public void onPause() {
        // The camera is released before the GL thread pauses, so it stops writing into a
        // SurfaceTexture whose texture is about to be lost.
        releaseCamera();
        super.onPause();
        // Releasing it and setting it to null makes onDrawFrame skip drawing and makes
        // startPreview wait for the texture from the next onSurfaceCreated.
        if (renderer.surfaceTexture != null) {
            renderer.surfaceTexture.release();
            renderer.surfaceTexture = null;
        }
    }

    /**
     * The encoder gets the GL thread's context and the camera texture; null stops feeding it.
     */
    public void setVideoEncoder(final MediaVideoEncoder encoder) {
        // Runs on the GL thread, where the current EGL context and texId belong to the renderer.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (encoder != null) {
                    encoder.setEglContext(EGL14.eglGetCurrentContext(), renderer.texId);
                }
                renderer.encoder = encoder;
            }
        });
    }

    /**
     * Saves what the preview shows as a JPEG; the listener is called on the UI thread.
     */
    public void takePicture(final String jpgPath, final FileSavedListener listener) {
        final int width = getWidth();
        final int height = getHeight();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Draws a fresh frame on the GL thread so readPixels gets the current preview.
                // Width and height were read on the UI thread before queueing.
                renderer.onDrawFrame(null);
                final Bitmap picture = ShaderUtils.readPixels(width, height);
                // Back on the UI thread before the save task is started.
                post(new Runnable() {
                    @Override
                    public void run() {
                        new SaveBitmapToFileTask(true, jpgPath, listener).execute(picture);
                    }
                });
            }
        });
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable; the
            // view then stays without a camera.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "openCamera " + cameraId, e);
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Camera.Parameters params = camera.getParameters();
        Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
        params.setPreviewSize(size.width, size.height);
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        applyFlashMode(params);
        camera.setParameters(params);
        // Size, sensor orientation and facing reach the renderer before the preview starts, so the
        // first frame already gets the right matrix.
        renderer.setSource(size.width, size.height, info.orientation, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Does nothing if the GL surface has no texture yet; onSurfaceCreated calls it again
        // later.
        startPreview();
    }

    private void applyFlashMode(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        // An unsupported mode is skipped, and the camera keeps its current flash mode.
        if (flashModes != null && flashModes.contains(flashMode)) {
            params.setFlashMode(flashMode);
        }
    }

    /**
     * The supported size (landscape) nearest to the video size turned sideways.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        // Each size is scored by its area difference plus its width's difference from the video's
        // longer side. The lowest score wins, and ties keep the earlier size. Example for 480x640
        // video: 640x480 scores 0, while 720x480 scores 38400 + 80. The list must not be empty.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width * size.height - videoWidth * videoHeight)
                    + Math.abs(size.width - Math.max(videoWidth, videoHeight))
                    < Math.abs(best.width * best.height - videoWidth * videoHeight)
                    + Math.abs(best.width - Math.max(videoWidth, videoHeight))) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Runs once both the camera and the GL texture exist (on the UI thread).
     */
    private void startPreview() {
        // Read once into a local, because the field is volatile and written on both threads.
        SurfaceTexture texture = renderer.surfaceTexture;
        if (camera != null && texture != null) {
            try {
                camera.setPreviewTexture(texture);
                camera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "startPreview", e);
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Renderer for the GL thread. Fields written from the UI thread are volatile. texId, the
     * program and the matrices are used only on the GL thread, including the work that takePicture
     * and setVideoEncoder queue there.
     */
    private final class CameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

        volatile SurfaceTexture surfaceTexture;
        volatile MediaVideoEncoder encoder;
        int texId;
        private int program;
        private int positionLoc, texCoordLoc, texMatrixLoc;
        private int viewWidth, viewHeight;
        /**
         * A landscape default until setSource gives the real preview size. orientation is the
         * sensor rotation in degrees.
         */
        private volatile int sourceWidth = 640, sourceHeight = 480, orientation;
        private volatile boolean mirror;
        /**
         * stMatrix holds the SurfaceTexture transform of the latest frame. viewMatrix and
         * videoMatrix are outputs reused every frame, and adjust is scratch space for
         * textureMatrix.
         */
        private final float[] stMatrix = new float[16];
        private final float[] viewMatrix = new float[16];
        private final float[] videoMatrix = new float[16];
        private final float[] adjust = new float[16];
        /**
         * A full-view quad drawn as a triangle strip, with texture coordinates covering 0..1 in
         * the same corner order.
         */
        private final FloatBuffer vertices = MediaVideoEncoder.floatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        private final FloatBuffer texCoords = MediaVideoEncoder.floatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

        void setSource(int width, int height, int orientation, boolean mirror) {
            sourceWidth = width;
            sourceHeight = height;
            this.orientation = orientation;
            this.mirror = mirror;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Runs again whenever the GL context is recreated, so the texture, program and
            // SurfaceTexture are rebuilt each time.
            texId = ShaderUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_LINEAR);
            program = ShaderUtils.createProgram(MediaVideoEncoder.VERTEX_SHADER, MediaVideoEncoder.FRAGMENT_SHADER_OES);
            positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
            texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
            surfaceTexture = new SurfaceTexture(texId);
            surfaceTexture.setOnFrameAvailableListener(this);
            // startPreview touches the Camera, which belongs to the UI thread, so it is posted
            // there.
            post(new Runnable() {
                @Override
                public void run() {
                    startPreview();
                }
            });
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = width;
            viewHeight = height;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (surfaceTexture == null) {
                return;
            }
            // updateTexImage latches the newest camera frame into the texture on the thread that
            // owns the context. The transform read right after belongs to that frame.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            draw(textureMatrix(viewMatrix, viewWidth, viewHeight));
            MediaVideoEncoder videoEncoder = encoder;
            if (videoEncoder != null) {
                // The encoder gets its own matrix for the video size, cropped to that aspect
                // independently of the view.
                videoEncoder.frameAvailableSoon(textureMatrix(videoMatrix, videoWidth, videoHeight));
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // Only requests a render; the drawing itself happens later on the GL thread.
            requestRender();
        }

        private void draw(float[] matrix) {
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
            GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, matrix, 0);
            GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(positionLoc);
            GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glEnableVertexAttribArray(texCoordLoc);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        /**
         * Output coordinates (width x height, centre crop) turned into camera texture coordinates:
         * mirrored for the front camera, rotated by the sensor orientation, then the texture's own
         * transform.
         */
        private float[] textureMatrix(float[] result, int width, int height) {
            // Example: a 640x480 source at orientation 90 in a 1080x1920 view is sideways, so
            // sourceAspect = 480/640 = 0.75 and aspect = 0.5625. Aspect is the smaller, so x is
            // scaled by 0.75, keeping the middle three quarters of the width.
            boolean sideways = orientation % 180 != 0;
            float sourceAspect = sideways ? (float) sourceHeight / sourceWidth : (float) sourceWidth / sourceHeight;
            // A zero height, as before onSurfaceChanged, falls back to the source aspect, so no
            // crop is applied.
            float aspect = height == 0 ? sourceAspect : (float) width / height;
            // Read from the last call upward, a coordinate is centred on 0, cropped, mirrored,
            // rotated and moved back, all about the texture centre.
            android.opengl.Matrix.setIdentityM(adjust, 0);
            android.opengl.Matrix.translateM(adjust, 0, 0.5f, 0.5f, 0);
            android.opengl.Matrix.rotateM(adjust, 0, orientation, 0, 0, 1);
            android.opengl.Matrix.scaleM(adjust, 0, mirror ? -1 : 1, 1, 1);
            if (aspect < sourceAspect) {
                android.opengl.Matrix.scaleM(adjust, 0, aspect / sourceAspect, 1, 1);
            } else {
                android.opengl.Matrix.scaleM(adjust, 0, 1, sourceAspect / aspect, 1);
            }
            android.opengl.Matrix.translateM(adjust, 0, -0.5f, -0.5f, 0);
            // stMatrix on the left is applied last, after the crop and rotation.
            android.opengl.Matrix.multiplyMM(result, 0, stMatrix, 0, adjust, 0);
            return result;
        }
    }
}
