/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: it keeps the members that
 * Wallpaper calls, renders nothing but a cleared frame, and records its run state.
 */
package com.unity3d.player;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class UnityPlayer implements GLSurfaceView.Renderer {
    private final Bundle settings = new Bundle();
    private boolean running;
    private boolean quit;

    public UnityPlayer(Context context) {
        // The scene of this wallpaper is built for OpenGL ES 2.
        settings.putInt("gles_mode", 2);
    }

    public Bundle getSettings() {
        return settings;
    }

    /**
     * The body is empty here, so both arguments are ignored, where Unity's player sets up its
     * rendering in init.
     */
    public void init(int glesMode, boolean trueColor) {
    }

    public void resume() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void quit() {
        running = false;
        quit = true;
    }

    public boolean hasQuit() {
        return quit;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
    }

    /**
     * This clears to one fixed colour, where Unity's player draws the scene.
     */
    public void onDrawFrame(GL10 gl) {
        gl.glClearColor(0.4f, 0.6f, 0.9f, 1f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }
}
