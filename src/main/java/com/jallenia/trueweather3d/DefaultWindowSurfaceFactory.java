/*
 * Creates and destroys EGL window surfaces for a native window. Creation keeps retrying until EGL
 * returns a surface.
 */
package com.jallenia.trueweather3d;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {


    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) {
        EGLSurface result = null;
        // Any Throwable from eglCreateWindowSurface is swallowed, so a failed attempt simply
        // repeats. The method returns only once a non-null surface is obtained.
        while (result == null) {
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (Throwable t) {
            } finally {
                // keep retrying after a short pause until a surface is created
                if (result == null) {
                    try {
                        // An interrupt during this pause is ignored, and the loop keeps going.
                        Thread.sleep(10);
                    } catch(InterruptedException e) {
                    }
                }
            }
        }
        return result;
    }
    
    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
