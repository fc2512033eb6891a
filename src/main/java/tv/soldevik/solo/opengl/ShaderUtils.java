/*
 * Wraps the GLES20 calls every effect needs: building shader programs, looking up uniform and
 * attribute locations, and making textures and framebuffers. It also uploads masks and reads
 * rendered pixels back. Every method needs a current GL context on the calling thread. Failures
 * show up only in the log and in return values such as 0 or -1, never as exceptions, so callers
 * must check those values.
 */
package tv.soldevik.solo.opengl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * GLES20 helpers shared by the shaders: program build, locations and error logging.
 */
public final class ShaderUtils {

    private static final String TAG = ShaderUtils.class.getSimpleName();

    private ShaderUtils() {
    }

    /**
     * Compiles and links both sources. Returns 0 on any failure (logged), never throws.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // Frees the vertex shader that did compile, since no program will own it.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        // glCreateProgram returns 0 on failure; the shaders are still deleted below in that case.
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Attached shaders live on until the program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        // Returns 0 if no shader object could be created, so createProgram treats creation and
        // compile failures alike.
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader)
                    + "\n" + source);
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * -1 (name not declared or optimised out) is only logged; glUniform* ignores location -1.
     */
    public static int getUniformLocation(int program, String name) {
        int location = GLES20.glGetUniformLocation(program, name);
        if (location == -1) {
            Log.w(TAG, "No uniform " + name);
        }
        return location;
    }

    public static int getAttribLocation(int program, String name) {
        // Same -1 rule as uniforms, but unlike glUniform*, glEnableVertexAttribArray does not
        // ignore -1; it raises GL_INVALID_VALUE.
        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1) {
            Log.w(TAG, "No attribute " + name);
        }
        return location;
    }

    public static void checkGlError(String op) {
        int error;
        // glGetError returns one recorded error per call, so the loop drains all of them; this
        // keeps old errors from being blamed on a later op.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    /**
     * A texture on target with the given min/mag filter, clamped at the edges; left bound.
     */
    public static int createTexture(int target, int filter) {
        int[] textures = new int[1];
        // Left bound to target, so the caller's next texture calls apply to it; no image storage
        // is allocated here.
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        // Clamp to edge also lets GLES 2.0 sample textures whose sizes are not powers of two, such
        // as 1080 x 1920, since it rejects repeat wrap for them.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * A new framebuffer; see attachTexture.
     */
    public static int createFramebuffer() {
        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        return frameBuffers[0];
    }

    /**
     * Sizes the 2D texture to width x height and makes it the colour target of the framebuffer.
     */
    public static void attachTexture(int frameBuffer, int texture, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Null data allocates uninitialised RGBA storage, e.g. 1080 x 1920 x 4 = 8,294,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // Rebinds the default framebuffer, so later draws go to the screen until the caller binds
        // frameBuffer again; the texture stays bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Fills a 2D texture with one byte per pixel (a mask), first row first.
     */
    public static void loadLuminance(int texture, int width, int height, ByteBuffer pixels) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Rows of one-byte pixels are packed tightly. With the default alignment of 4, a width of
        // 1081 would be read as 1084-byte rows and skew the image. pixels must hold width x height
        // bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, pixels);
    }

    /**
     * The bound framebuffer as a Bitmap; GL reads the bottom row first, so the rows are turned.
     */
    public static Bitmap readPixels(int width, int height) {
        // Four bytes per RGBA pixel, e.g. 720 x 1280 needs 3,686,400 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The RGBA byte order from glReadPixels matches ARGB_8888's in-memory layout, so the bytes
        // copy without reordering.
        bitmap.copyPixelsFromBuffer(pixels);
        Matrix flip = new Matrix();
        // A vertical scale of -1 mirrors the rows; createBitmap applies the matrix and returns a
        // new bitmap.
        flip.preScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
    }
}
