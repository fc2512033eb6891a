// Stand-in for GLRecorder (com.research.GLRecorder, no published artifact): only its EGL config chooser,
// an RGBA8888 OpenGL ES 2 config that a MediaCodec input surface can record (EGL_RECORDABLE_ANDROID).
package com.research.GLRecorder;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLRecorder {

    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public static GLSurfaceView.EGLConfigChooser getEGLConfigChooser() {
        return new GLSurfaceView.EGLConfigChooser() {
            @Override
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                int[] attribs = {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, 1,
                        EGL10.EGL_NONE
                };
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                if (!egl.eglChooseConfig(display, attribs, configs, 1, numConfigs) || numConfigs[0] < 1) {
                    throw new IllegalArgumentException("No RGBA8888 recordable ES2 EGL config");
                }
                return configs[0];
            }
        };
    }
}
