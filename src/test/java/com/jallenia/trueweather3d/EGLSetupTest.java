/*
 * Checks that the config chooser's attribute lists for client versions 2 and 1 differ only in the
 * renderable type, by recording every array handed to eglChooseConfig.
 */
package com.jallenia.trueweather3d;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;

/**
 * The config chooser's rule, through a fake EGL10 that records the attributes asked for. (EGL10's
 * own constants load the native EGL, which is missing here, so only code that reads none of them
 * runs.)
 */
public class EGLSetupTest {
    @Test
    public void configChooserAsksForTheRenderableTypeOfTheClientVersion() {
        RecordingEgl egl = new RecordingEgl();
        // A null display is fine because the fake never reads it.
        new SimpleEGLConfigChooser(2).chooseConfig(egl, null);
        new SimpleEGLConfigChooser(1).chooseConfig(egl, null);
        int[] common = {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16};
        // Each chooseConfig calls eglChooseConfig twice, counting and then filling, so entries 0
        // and 2 come from the first calls of the version 2 and version 1 choosers; 4 and 1 are the
        // ES 2 and ES 1 bits.
        assertArrayEquals(spec(common, 4), egl.attributes.get(0));
        assertArrayEquals(spec(common, 1), egl.attributes.get(2));
    }

    /**
     * Builds an expected list: the shared colour and depth pairs, then the renderable type pair
     * and the EGL_NONE terminator.
     */
    private static int[] spec(int[] common, int renderableType) {
        int[] spec = java.util.Arrays.copyOf(common, common.length + 3);
        spec[common.length] = EGL10.EGL_RENDERABLE_TYPE;
        spec[common.length + 1] = renderableType;
        spec[common.length + 2] = EGL10.EGL_NONE;
        return spec;
    }

    private static class RecordingEgl implements EGL10 {
        final List<int[]> attributes = new ArrayList<int[]>();

        /**
         * Reporting one match sends the chooser into its second pass; that pass leaves the config
         * array unfilled, so chooseConfig returns null.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] num) {
            attributes.add(attribs);
            num[0] = 1;
            return true;
        }
        /**
         * The remaining methods only satisfy the interface; the chooser never calls them.
         */
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int r) { return null; }
        public EGLDisplay eglGetDisplay(Object n) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int n) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object b) { return false; }
    }
}
