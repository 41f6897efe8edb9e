/*
 * Defines how EGL rendering contexts are created and released for a display and config.
 */
package com.jallenia.trueweather3d;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

interface EGLContextFactory {
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, int version);
	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
