/*
 * Checks the Wallpaper service under Robolectric. The first test reaches into the engine by
 * reflection to confirm the GL setup, then follows the Unity player through the engine and service
 * lifecycles. The second test feeds synthetic touches and reads which activity the application was
 * asked to start.
 */
package com.jallenia.trueweather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.view.MotionEvent;


import com.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsUnityAsTheRendererAndStopsItWithTheEngine() throws InterruptedException {
        ConfigurationInfo es2 = new ConfigurationInfo();
        // 0x20000 puts major version 2 in the upper 16 bits, so the device reports OpenGL ES 2 and
        // the engine should ask for a version 2 context.
        es2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(es2);
        ServiceController<Wallpaper> controller = Robolectric.buildService(Wallpaper.class).create();
        Wallpaper wallpaper = controller.get();
        GLWallpaperService.LWPGLEngine engine = (GLWallpaperService.LWPGLEngine) wallpaper.onCreateEngine();

        assertEquals(2, (int) ReflectionHelpers.<Integer>getField(engine, "mEGLContextClientVersion"));
        // The GL thread is private, so it is reached by reflection; its renderer must be the Unity
        // player object itself.
        Object glThread = ReflectionHelpers.getField(engine, "mGLThread");
        assertSame(wallpaper.mUnityPlayer, ReflectionHelpers.getField(glThread, "mRenderer"));

        // Unity starts paused or running as the engine is hidden or shown when it is created.
        engine.onCreate(engine.getSurfaceHolder());
        assertFalse(wallpaper.mUnityPlayer.isRunning());
        // Sets the Engine's own visibility field so the second onCreate sees the engine as shown.
        ReflectionHelpers.setField(engine, "mReportedVisible", true);
        engine.onCreate(engine.getSurfaceHolder());
        assertTrue(wallpaper.mUnityPlayer.isRunning());

        // With a surface the GL thread asks for EGL, which Robolectric lacks: it ends alone, and
        // the engine's own destroy still returns.
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        ((Thread) glThread).join(5000);
        assertFalse(((Thread) glThread).isAlive());

        // Destroying the service must make the Unity player quit.
        controller.destroy();
        assertTrue(wallpaper.mUnityPlayer.hasQuit());
    }

    @Test
    public void doubleTapOpensTheSettingsOnlyWhileTheOptionIsOn() {
        Wallpaper wallpaper = Robolectric.buildService(Wallpaper.class).create().get();
        GLWallpaperService.LWPGLEngine engine = (GLWallpaperService.LWPGLEngine) wallpaper.onCreateEngine();

        // With the default preferences double tap is on, so the first pair of taps starts
        // Settings.
        doubleTap(engine, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());

        app.getSharedPreferences(Utils.OPTIONSNAME, Context.MODE_PRIVATE).edit()
                .putBoolean("prfDoubleTap", false).commit();
        // This pair starts 1000 ms later so its taps are not paired with the earlier ones.
        doubleTap(engine, 1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void doubleTap(GLWallpaperService.LWPGLEngine engine, long start) {
        // Each tap is a down followed by an up 50 ms later, and the second tap begins 150 ms after
        // the first; the first assertion shows this timing counts as a double tap.
        long[][] taps = {{start, start + 50}, {start + 150, start + 200}};
        for (long[] tap : taps) {
            engine.onTouchEvent(MotionEvent.obtain(tap[0], tap[0], MotionEvent.ACTION_DOWN, 100, 100, 0));
            engine.onTouchEvent(MotionEvent.obtain(tap[0], tap[1], MotionEvent.ACTION_UP, 100, 100, 0));
        }
    }
}
