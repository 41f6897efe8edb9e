package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webapis.WebApiStandIn;

/** Weather updates and the last known location, against the stand-in of the weather API. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    // 12:00 local solar time in Oslo (10.74 degrees east) is 11:17 UTC.
    private static final Instant OSLO_NOON = Instant.parse("2026-12-16T11:17:00Z");
    private final Application app = RuntimeEnvironment.getApplication();
    private WebApiStandIn server;

    /**
     * A lastUpdate left over from an earlier test would keep UpdateWeather inside its half-hour
     * wait, and then no request would go out.
     */
    @Before
    public void resetUtils() {
        Utils.sharedPref = null;
        Utils.lastUpdate = 0;
        Utils.isUpdating = false;
        Utils.txt0 = Utils.txt1 = Utils.txt2 = Utils.txt3 = Utils.txt4 = "";
        Utils.curScene = Utils.SCENE_DAY;
        Utils.isRain = Utils.isSnow = "0";
    }

    @After
    public void stopServer() {
        // Stopping frees port 80 on the loopback address, which the next test's
        // WebApiStandIn.start has to bind again.
        if (server != null) {
            server.stop();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Utils.OPTIONSNAME, Context.MODE_PRIVATE);
    }

    /**
     * commit stores synchronously, unlike apply, so the values are in place before UpdateWeather
     * reads them.
     */
    private void storeOslo(boolean metric) {
        prefs().edit().putString("prfLatitude", "59.91").putString("prfLongitute", "10.75")
                .putBoolean("prfUseMetricSystem", metric).commit();
    }

    /**
     * UpdateWeather may return with isUpdating still set; this waits at most 500 rounds of 20 ms,
     * ten seconds, and fails the test if it is still set then.
     */
    private static void update(Context context) throws InterruptedException {
        Utils.UpdateWeather(context);
        for (int i = 0; i < 500 && Utils.isUpdating; i++) {
            Thread.sleep(20);
        }
        assertFalse(Utils.isUpdating);
    }

    @Test
    public void updatesTheWeatherOfTheStoredPlaceInMetricUnits() throws Exception {
        server = WebApiStandIn.start(Clock.fixed(OSLO_NOON, ZoneOffset.UTC));
        storeOslo(true);
        update(app);
        assertEquals("light rain", Utils.txt0);
        assertEquals("Temperature: +5C", Utils.txt1);
        assertEquals("Humidity: 87%", Utils.txt2);
        assertEquals("Pressure: 1008", Utils.txt3);
        assertEquals("Wind speed: 5.2", Utils.txt4);
        assertEquals(Utils.SCENE_DAY_CLOUD, Utils.curScene);
        assertEquals("1", Utils.isRain);
        assertEquals("0", Utils.isSnow);

        // Within half an hour nothing is asked again.
        prefs().edit().putString("prfLatitude", "62.03").putString("prfLongitute", "129.67").commit();
        // The new coordinates would give another answer, so an unchanged txt0 and isUpdating
        // staying false show that no request was started.
        Utils.UpdateWeather(app);
        assertFalse(Utils.isUpdating);
        assertEquals("light rain", Utils.txt0);
    }

    @Test
    public void updatesInImperialUnitsAtNight() throws Exception {
        server = WebApiStandIn.start(Clock.fixed(OSLO_NOON.plusSeconds(12 * 3600), ZoneOffset.UTC));
        storeOslo(false);
        update(app);
        assertEquals("Temperature: 40 F", Utils.txt1);
        assertEquals("Wind speed: 11.63", Utils.txt4);
        assertEquals(Utils.SCENE_NIGHT, Utils.curScene);
    }

    @Test
    public void showsWhyThereIsNoWeather() throws Exception {
        // No valid coordinates stored: the place is to be chosen first.
        prefs().edit().putString("prfLatitude", "1").putString("prfLongitute", "10.75").commit();
        update(app);
        assertEquals(app.getString(com.jallenia.trueweather3d.R.string.sel_city_pref), Utils.txt0);

        // A request that fails leaves the last weather as it was.
        storeOslo(true);
        Utils.txt0 = "light rain";
        update(app);
        assertEquals("light rain", Utils.txt0);
        assertEquals("", Utils.txt1);

        // Offline, after more than the five-hour wait.
        Utils.lastUpdate = 0;
        // With no active network info, the shadowed ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        update(app);
        assertEquals(app.getString(com.jallenia.trueweather3d.R.string.no_internet), Utils.txt0);
    }

    @Test
    public void storesTheLastKnownNetworkLocation() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's location manager starts with no last known location, so nothing is stored.
        assertFalse(Utils.tryToGetLastKnown(app));
        assertFalse(prefs().contains("prfLatitude"));

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        assertTrue(Utils.tryToGetLastKnown(app));
        assertEquals("48.8566", prefs().getString("prfLatitude", null));
        assertEquals("2.3522", prefs().getString("prfLongitute", null));
    }
}
