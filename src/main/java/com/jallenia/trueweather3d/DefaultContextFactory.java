/*
 * Supplies and releases EGL rendering contexts. Its one create method asks for a particular client
 * API version only when a non-zero version is given.
 */
package com.jallenia.trueweather3d;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class DefaultContextFactory implements EGLContextFactory {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config, int eglContextClientVersion) {

        // The EGL_NONE entry ends the attribute list. The list names just one attribute, the
        // client version taken from the caller.
        int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, eglContextClientVersion,
                EGL10.EGL_NONE};

        // With version 0 a null list is passed, so EGL uses its default version. The new context
        // shares with no other context.
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, 
                eglContextClientVersion != 0 ? attrib_list : null);
    }

    public void destroyContext(EGL10 egl, EGLDisplay display,
            EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
