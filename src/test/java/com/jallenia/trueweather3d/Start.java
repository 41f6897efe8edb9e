/*
 * Runs the app end to end without a device and prints what it shows. It stores a place and starts
 * a server for the web APIs. It then takes a wallpaper engine through its lifecycle until the
 * weather update ends and prints the weather texts and scene flags from Utils. Finally it opens
 * the settings screen and prints its titles, summaries and checkbox states. The server is stopped
 * in the finally block even when a step throws.
 */
package com.jallenia.trueweather3d;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.preference.CheckBoxPreference;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.utils.Utils;

import java.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import webapis.WebApiStandIn;

/**
 * The README's start (not one of the tests): the wallpaper and its settings screen in their host,
 * Robolectric, with the web APIs answered by their stand-in. It prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        WebApiStandIn server = WebApiStandIn.start(Clock.systemUTC());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The place as the city search stores it.
            app.getSharedPreferences(Utils.OPTIONSNAME, Context.MODE_PRIVATE).edit()
                    .putString("prfLocationName", "Country: NO State: Oslo City: Oslo ")
                    .putString("prfLatitude", "59.9133").putString("prfLongitute", "10.7389").commit();

            // create alone gives the service; the engine is then driven by hand through creation,
            // surface, size and visibility.
            ServiceController<Wallpaper> service = Robolectric.buildService(Wallpaper.class).create();
            WallpaperService.Engine engine = service.get().onCreateEngine();
            SurfaceHolder holder = engine.getSurfaceHolder();
            engine.onCreate(holder);
            engine.onSurfaceCreated(holder);
            engine.onSurfaceChanged(holder, PixelFormat.RGB_565, 1080, 1920);
            engine.onVisibilityChanged(true);
            // Waits up to about 10 seconds, in 20 ms steps, for Utils.isUpdating to clear.
            for (int i = 0; i < 500 && Utils.isUpdating; i++) {
                Thread.sleep(20);
            }
            System.out.println("Wallpaper weather:");
            for (String line : new String[] {Utils.txt0, Utils.txt1, Utils.txt2, Utils.txt3, Utils.txt4}) {
                System.out.println("  " + line);
            }
            System.out.println("  scene " + Utils.curScene + ", rain " + Utils.isRain + ", snow " + Utils.isSnow);
            // Teardown runs in reverse: hide the wallpaper, lose the surface, destroy the engine,
            // then destroy the service.
            engine.onVisibilityChanged(false);
            engine.onSurfaceDestroyed(holder);
            engine.onDestroy();
            service.destroy();

            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
            PrefsFragment prefs = (PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
            System.out.println("Settings:");
            for (String key : new String[] {"prfLocationName", "prfLatitude", "prfLongitute"}) {
                System.out.println("  " + prefs.findPreference(key).getTitle() + ": " + prefs.findPreference(key).getSummary());
            }
            // These two preferences are checkboxes, so their checked state is printed instead of a
            // summary.
            for (String key : new String[] {"prfUseMetricSystem", "prfDoubleTap"}) {
                CheckBoxPreference option = (CheckBoxPreference) prefs.findPreference(key);
                System.out.println("  " + option.getTitle() + ": " + option.isChecked());
            }
        } finally {
            server.stop();
        }
    }
}
