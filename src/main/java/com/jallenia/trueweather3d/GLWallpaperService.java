/*
 * Runs an OpenGL ES renderer inside a live wallpaper. The engine forwards its visibility and
 * surface callbacks to a dedicated GL thread, which owns all EGL state. Each callback sets flags
 * on the thread under the thread's lock and wakes it. The thread copies those flags, sets EGL up
 * lazily and creates the window surface, then calls the renderer's surface and draw callbacks and
 * swaps buffers in a loop. setEGLContextClientVersion and setRenderer must come before any
 * lifecycle callback, because every callback uses the thread that setRenderer creates.
 */
package com.jallenia.trueweather3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engine draws with OpenGL ES: as in GLSurfaceView, the engine's GL
 * thread sets EGL up on the wallpaper's surface and calls a renderer.
 */
public abstract class GLWallpaperService extends WallpaperService {
    private static final String TAG = "GLWallpaperService";

    public class LWPGLEngine extends Engine {
        private GLThread mGLThread;
        private GLWrapper mGLWrapper;
        /**
         * This value is read twice: setRenderer copies it into the config chooser, and the GL
         * thread reads it again when it first creates the context, so both agree only if it is set
         * before setRenderer.
         */
        private int mEGLContextClientVersion;

        public LWPGLEngine(GLWallpaperService service, Context context) {
            super();
        }

        /** Applied to the GL object each time the GL thread creates its surface. */
        public void setGLWrapper(GLWrapper glWrapper) {
            mGLWrapper = glWrapper;
        }

        /** Must be called before setRenderer; 0 leaves the client version to EGL. */
        public void setEGLContextClientVersion(int version) {
            mEGLContextClientVersion = version;
        }

        /** Starts the GL thread that draws with the renderer once the surface exists. */
        public void setRenderer(GLSurfaceView.Renderer renderer) {
            // The new thread waits until it has a surface before it draws anything.
            mGLThread = new GLThread(renderer, new SimpleEGLConfigChooser(mEGLContextClientVersion));
            mGLThread.start();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // A hidden wallpaper stops drawing but keeps its EGL surface, because the thread
            // releases the surface only when the window has lost it.
            mGLThread.setPaused(!visible);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            mGLThread.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mGLThread.onWindowResize(width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The callback does not return until the GL thread has stopped using the surface.
            mGLThread.surfaceDestroyed();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // super.onDestroy runs first, then the call blocks until run has finished and EGL is
            // torn down, however the thread ended.
            mGLThread.requestExitAndWait();
        }

        private class GLThread extends Thread {
            private final GLSurfaceView.Renderer mRenderer;
            private final EGLConfigChooser mEGLConfigChooser;
            private final EGLContextFactory mEGLContextFactory = new DefaultContextFactory();
            private final EGLWindowSurfaceFactory mEGLWindowSurfaceFactory = new DefaultWindowSurfaceFactory();
            private SurfaceHolder mHolder;
            /**
             * The engine's callbacks write these flags, mWidth, mHeight and mHolder, and the
             * thread reads them, always under this thread object's lock; mExited is set once, when
             * run ends.
             */
            private boolean mDone, mPaused, mHasSurface, mSizeChanged, mExited;
            /** True while the thread waits, having let go of the EGL surface if the window lost it. */
            private boolean mIdle;
            private int mWidth, mHeight;
            private EGL10 mEgl;
            private EGLDisplay mEglDisplay;
            private EGLConfig mEglConfig;
            private EGLContext mEglContext;
            private EGLSurface mEglSurface;

            GLThread(GLSurfaceView.Renderer renderer, EGLConfigChooser configChooser) {
                super("GLThread");
                mRenderer = renderer;
                mEGLConfigChooser = configChooser;
            }

            @Override
            public void run() {
                try {
                    guardedRun();
                } catch (Throwable t) {
                    // Without a native EGL (or after an EGL failure) only this thread ends.
                    Log.e(TAG, "GL thread stopped", t);
                } finally {
                    // This is set even when guardedRun throws, so callers blocked in waitForThread
                    // stop waiting instead of hanging.
                    synchronized (this) {
                        mExited = true;
                        notifyAll();
                    }
                }
            }

            private void guardedRun() throws InterruptedException {
                GL10 gl = null;
                try {
                    while (true) {
                        boolean sizeChanged;
                        int width, height;
                        SurfaceHolder holder;
                        synchronized (this) {
                            // The thread idles while it is paused or has no surface; mDone breaks
                            // the wait, so an exit request is seen even while paused.
                            while (!mDone && (mPaused || !mHasSurface)) {
                                if (!mHasSurface) {
                                    // The surface is released before mIdle is set, which is what
                                    // lets surfaceDestroyed return only once the surface is gone.
                                    releaseSurface();
                                }
                                mIdle = true;
                                notifyAll();
                                wait();
                            }
                            mIdle = false;
                            if (mDone) {
                                return;
                            }
                            // The flags are copied under the lock so the rendering below runs
                            // without holding it; a resize that arrives during a frame sets
                            // mSizeChanged again and is picked up on the next loop.
                            sizeChanged = mSizeChanged;
                            mSizeChanged = false;
                            width = mWidth;
                            height = mHeight;
                            holder = mHolder;
                        }
                        // The display, config and context are made once per thread; only the
                        // surface is recreated when the window comes back.
                        if (mEgl == null) {
                            mEgl = (EGL10) EGLContext.getEGL();
                            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                            // The two-element array receives the EGL major and minor version.
                            mEgl.eglInitialize(mEglDisplay, new int[2]);
                            mEglConfig = mEGLConfigChooser.chooseConfig(mEgl, mEglDisplay);
                            mEglContext = mEGLContextFactory.createContext(mEgl, mEglDisplay, mEglConfig, mEGLContextClientVersion);
                        }
                        // A new surface needs, in this order, the context made current on it, a
                        // fresh GL object, onSurfaceCreated, and a forced onSurfaceChanged with
                        // the latest size.
                        if (mEglSurface == null) {
                            mEglSurface = mEGLWindowSurfaceFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, holder);
                            mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
                            // If a wrapper is set, it wraps the GL object that every renderer call
                            // receives until the next surface is created.
                            gl = (GL10) (mGLWrapper == null ? mEglContext.getGL() : mGLWrapper.wrap(mEglContext.getGL()));
                            mRenderer.onSurfaceCreated(gl, mEglConfig);
                            sizeChanged = true;
                        }
                        if (sizeChanged) {
                            mRenderer.onSurfaceChanged(gl, width, height);
                        }
                        // Nothing waits between frames, so the loop draws and swaps continuously
                        // until the thread is paused or loses the surface.
                        mRenderer.onDrawFrame(gl);
                        mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
                    }
                } finally {
                    // This cleanup runs on a normal return, on interruption and on an EGL failure;
                    // releasing the surface first also unbinds the context before the context is
                    // destroyed and the display terminated.
                    synchronized (this) {
                        releaseSurface();
                        if (mEglContext != null) {
                            mEGLContextFactory.destroyContext(mEgl, mEglDisplay, mEglContext);
                            mEgl.eglTerminate(mEglDisplay);
                        }
                    }
                }
            }

            private void releaseSurface() {
                if (mEglSurface != null) {
                    // The context is unbound before the surface is destroyed; when there is no
                    // surface the method does nothing, so repeated calls while idle have no
                    // effect.
                    mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    mEGLWindowSurfaceFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
                    mEglSurface = null;
                }
            }

            synchronized void setPaused(boolean paused) {
                mPaused = paused;
                notifyAll();
            }

            synchronized void surfaceCreated(SurfaceHolder holder) {
                mHolder = holder;
                mHasSurface = true;
                notifyAll();
            }

            synchronized void onWindowResize(int width, int height) {
                mWidth = width;
                mHeight = height;
                mSizeChanged = true;
                notifyAll();
            }

            /** Returns once the thread has let go of the EGL surface, or has ended. */
            synchronized void surfaceDestroyed() {
                mHasSurface = false;
                // This clears an mIdle left true by an earlier pause. For example, a paused thread
                // idles with mIdle true; without this line the wait below would end at once while
                // the surface still existed.
                mIdle = false;
                notifyAll();
                waitForThread(false);
            }

            synchronized void requestExitAndWait() {
                mDone = true;
                notifyAll();
                // With untilExit true the wait ends only at mExited, which run sets after
                // guardedRun's cleanup has finished.
                waitForThread(true);
            }

            private void waitForThread(boolean untilExit) {
                // When untilExit is false, the wait also ends once the thread reports that it is
                // idle.
                while (!mExited && (untilExit || !mIdle)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the wait is abandoned, so an
                        // interrupted caller returns before the thread has idled or exited.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }
}
