/*
 * Hosts the preference fragment as the activity's whole content.
 */
package com.jallenia.trueweather3d;

import android.app.Activity;
import android.os.Bundle;

/**
 * The wallpaper's settings screen: it shows PrefsFragment.
 */
public class Settings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding another would
        // stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefsFragment())
                    .commit();
        }
    }
}
