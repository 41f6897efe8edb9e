/*
 * Builds one attribute list at construction, asks EGL for the configs that match it and returns
 * the first.
 */
package com.jallenia.trueweather3d;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the first RGB565 config with a 16-bit depth buffer that renders with the requested
 * OpenGL ES client version (2 asks for ES 2 configs, anything else for ES 1).
 */
class SimpleEGLConfigChooser implements EGLConfigChooser {
    /**
     * These are the bit values of EGL's renderable-type attribute for OpenGL ES 1 and OpenGL ES 2.
     */
    private static final int EGL_OPENGL_ES_BIT = 1;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private final int[] mConfigSpec;

    public SimpleEGLConfigChooser(int eglContextClientVersion) {
        mConfigSpec = new int[] {
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, eglContextClientVersion == 2 ? EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT,
                EGL10.EGL_NONE};
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] numConfig = new int[1];
        // The first pass gives no array and only counts the matches; a failed call or zero matches
        // throws, and that ends the GL thread.
        if (!egl.eglChooseConfig(display, mConfigSpec, null, 0, numConfig) || numConfig[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches the requested attributes");
        }
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        // The second pass fills an array sized to that count, and the chooser returns the entry
        // EGL put first.
        egl.eglChooseConfig(display, mConfigSpec, configs, configs.length, numConfig);
        return configs[0];
    }
}
