/*
 * Drives the settings screen under Robolectric. Each test builds a Settings activity, takes the
 * PrefsFragment it shows, triggers preferences through their click listeners and idles the main
 * looper so posted work and dialogs run. The city search runs off the main thread, so the helpers
 * poll fragment.nowGeocoding or the list's count in 20 ms steps for up to about 10 seconds. Stored
 * values are read back from the shared preferences named Utils.OPTIONSNAME. Some tests start a
 * WebApiStandIn server, which stopServer shuts down after each test.
 */
package com.jallenia.trueweather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.Utils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import webapis.WebApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests that need no server leave this null, which the After method checks for.
     */
    private WebApiStandIn server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Utils.OPTIONSNAME, Context.MODE_PRIVATE);
    }

    private static PrefsFragment open() {
        // setup takes the activity through creation to a visible state, so the fragment is
        // attached before it is looked up.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        return (PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void tap(PrefsFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // Idling runs whatever the click posted to the main looper, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the name in the city dialog, taps OK and waits for the search to end. */
    private static Dialog search(PrefsFragment fragment, String name) throws InterruptedException {
        tap(fragment, "prfLocationName");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextCity)).setText(name);
        dialog.findViewById(R.id.buttonOk).performClick();
        // At most 500 steps of 20 ms bound the wait at about 10 seconds; the loop ends early once
        // the search clears nowGeocoding.
        for (int i = 0; i < 500 && fragment.nowGeocoding; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static CharSequence summary(PrefsFragment fragment, String key) {
        return fragment.findPreference(key).getSummary();
    }

    @Test
    public void opensWithTheStoredPlaceAsSummaries() {
        PrefsFragment fragment = open();
        assertEquals(app.getString(R.string.sel_city_pref), summary(fragment, "prfLocationName"));

        // Stores a place; reopening the screen should show these three strings as the summaries.
        prefs().edit().putString("prfLocationName", "City: Oslo ").putString("prfLatitude", "59.91")
                .putString("prfLongitute", "10.75").commit();
        // Set to 1 so that the assertion below shows opening the screen resets it to 0.
        Utils.lastUpdate = 1;
        fragment = open();
        assertEquals("City: Oslo ", summary(fragment, "prfLocationName"));
        assertEquals("59.91", summary(fragment, "prfLatitude"));
        assertEquals("10.75", summary(fragment, "prfLongitute"));
        assertEquals(0, Utils.lastUpdate);
    }

    @Test
    public void citySearchListsThePlacesAndSavesTheOneTapped() throws Exception {
        server = WebApiStandIn.start(Clock.systemUTC());
        PrefsFragment fragment = open();
        Dialog dialog = search(fragment, "paris");
        ListView list = (ListView) dialog.findViewById(R.id.listViewCity);
        // Results arrive asynchronously, so the test polls the list until it holds the two places
        // returned for paris.
        for (int i = 0; i < 500 && list.getCount() != 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getCount());
        // Row 1 is built directly from the adapter, with no recycled view, so its two text views
        // can be checked.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Country: US State: TX County: Lamar County City: Paris ",
                ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("33.6609, -95.5555", ((TextView) row.findViewById(R.id.textViewLatLng)).getText().toString());

        // Set to 1 again so the last assertion shows that choosing a place resets it.
        Utils.lastUpdate = 1;
        // Position and id are both 1 because getItemId returns the position.
        list.performItemClick(row, 1, 1);
        assertFalse(dialog.isShowing());
        assertEquals("Country: US State: TX County: Lamar County City: Paris ", prefs().getString("prfLocationName", null));
        assertEquals("33.6609", prefs().getString("prfLatitude", null));
        // Latitude is checked in storage and longitude in its summary, which covers both places
        // the choice ends up.
        assertEquals("-95.5555", summary(fragment, "prfLongitute"));
        assertEquals(0, Utils.lastUpdate);

        // A new search empties the list; laying it out while the request runs must not throw.
        tap(fragment, "prfLocationName");
        dialog = ShadowDialog.getLatestDialog();
        list = (ListView) dialog.findViewById(R.id.listViewCity);
        ((EditText) dialog.findViewById(R.id.editTextCity)).setText("oslo");
        dialog.findViewById(R.id.buttonOk).performClick();
        // Lays the emptied list out while the new search is still running.
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < 500 && list.getCount() != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getCount());
    }

    @Test
    public void leavingTheScreenDuringASearchDoesNotBreakTheSearch() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on any thread, including the search's worker thread, because
        // exceptions there would not fail the test by themselves.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        PrefsFragment fragment = (PrefsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // The geocoder takes the request and drops it only after the user has left.
        try (ServerSocket geocoder = new ServerSocket(80, 1, InetAddress.getLoopbackAddress())) {
            tap(fragment, "prfLocationName");
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editTextCity)).setText("Oslo");
            dialog.findViewById(R.id.buttonOk).performClick();
            // The timeout keeps accept from blocking the test forever if no request arrives.
            geocoder.setSoTimeout(10000);
            Socket request = geocoder.accept();
            // The activity is destroyed while the request is still open.
            controller.pause().stop().destroy();
            // Closing the connection without an answer makes the search fail after the user has
            // left.
            request.close();
            for (int i = 0; i < 500 && fragment.nowGeocoding; i++) {
                Thread.sleep(20);
            }
            // Gives any late callback from the failed search time to run before the checks.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The checks require that no thread threw, that the search finished, and that no warning
        // dialog was shown for a screen that is gone.
        assertEquals(Collections.emptyList(), thrown);
        assertFalse(fragment.nowGeocoding);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void citySearchWarnsWhenItCannotAsk() throws Exception {
        PrefsFragment fragment = open();
        // An empty name sends nothing, so no failure is reported.
        search(fragment, "");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // No server answers: a warning.
        search(fragment, "Oslo");
        // Polls until the failure's warning dialog appears.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.some_troubles), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Offline: a warning, and no city dialog.
        ShadowDialog.reset();
        // Without an active network the screen treats the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(fragment, "prfLocationName");
        // Exactly one dialog was shown, the warning, so the city dialog was never opened.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void typedLatitudeIsSavedAndShown() {
        PrefsFragment fragment = open();
        EditTextPreference latitude = (EditTextPreference) fragment.findPreference("prfLatitude");
        // onClick is not public, so reflection opens the preference's dialog the way a tap would.
        ReflectionHelpers.callInstanceMethod(latitude, "onClick");
        latitude.getEditText().setText("-33.87");
        ((AlertDialog) latitude.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-33.87", prefs().getString("prfLatitude", null));
        assertEquals("-33.87", latitude.getSummary());
    }

    @Test
    public void downloadShowsTheAdOnlyWhenItIsReady() {
        PrefsFragment fragment = open();
        tap(fragment, "prfDownload");
        // While the ad is not ready the tap shows nothing; once it is ready, the same tap shows it
        // once.
        assertEquals(0, fragment.ad.getShownCount());
        fragment.ad.setReady(true);
        tap(fragment, "prfDownload");
        assertEquals(1, fragment.ad.getShownCount());
    }
}
