/*
 * Runs a live wallpaper whose frames are drawn by a UnityPlayer inside a GL wallpaper engine.
 * onCreateEngine builds the player and the ES2GLEngine, then calls init to choose the GLES version
 * and install the player as renderer, so init needs both to exist first. A preference listener
 * keeps prfDoubleTap current, and GestureListener reads it to open Settings on a double tap. The
 * engine passes each touch to the gesture detector and then to Unity, and asks Utils for a weather
 * update on creation, visibility changes and offset changes.
 */
package com.jallenia.trueweather3d;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.unity3d.player.UnityPlayer;
import com.utils.Utils;

public class Wallpaper extends GLWallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String SHARED_PREFS_NAME = Utils.OPTIONSNAME;
    
    public class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Returning true consumes the down event.
         */
        public boolean onDown(MotionEvent event)
        {
            return true;
        }

        public boolean onDoubleTap(MotionEvent event)
        {
            if(prfDoubleTap)
            {
            	Intent prefs = new Intent(getApplicationContext(), Settings.class);
            	// The activity is started from the application context rather than an Activity, so
            	// Android requires a new task.
            	prefs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	getApplicationContext().startActivity(prefs);
            }
            return true;
        }
    }

    public Wallpaper()
    {
        // Matches the default read in onSharedPreferenceChanged, so double tap is on until a
        // stored preference says otherwise.
        prfDoubleTap = true;
    }

    public Engine onCreateEngine()
    { 
    	try{
        mUnityPlayer = new UnityPlayer(this);
        mGle = new ES2GLEngine(this, getApplicationContext());
        init();
        mGle.setTouchEventsEnabled(true);
        mPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        // Called once with a null key to load the stored value before any change event arrives;
        // the listener ignores the key.
        onSharedPreferenceChanged(mPrefs, null);
        gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
        Utils.UpdateWeather(getApplicationContext());
    	}catch (Exception e){ throw new RuntimeException("The wallpaper engine could not be created", e);}
        return mGle;
    }

    public final void init()
    {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        int glEsVersion = configurationInfo.reqGlEsVersion;
        // 0x20000 is OpenGL ES 2.0
        boolean supportsEs2 = glEsVersion >= 0x20000;
        
        Log.e(TAG, "LEVEL" + mUnityPlayer.getSettings().getInt("gles_mode"));

        // The ES 2 path is taken only when the device reports 2.0 or higher and gles_mode is
        // exactly 2. Anything else uses gles_mode, defaulting to 1, or 1 on a device without ES 2.
        if(!supportsEs2 || mUnityPlayer.getSettings().getInt("gles_mode") != 2){
            int glesMode = supportsEs2 ? mUnityPlayer.getSettings().getInt("gles_mode", 1) : 1;
            mUnityPlayer.init(glesMode, true);
            // The EGL context version is set to the same mode passed to Unity, so the surface and
            // the player agree.
            mGle.setEGLContextClientVersion(glesMode);
            Log.i(TAG, "unity1");
            mGle.setRenderer(mUnityPlayer);
            Log.i(TAG, "Render_1_Ok");
        }else{    
            int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 2);
            mUnityPlayer.init(glesMode, true);
            mGle.setEGLContextClientVersion(glesMode);
            Log.i(TAG, "unity2");
            mGle.setRenderer(mUnityPlayer);
            Log.i(TAG, "Render_2_Ok");
        }
    }
    
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // If the key has never been stored, the default true applies.
        prfDoubleTap = sharedPreferences.getBoolean("prfDoubleTap", true);
    }

    public final void onDestroy()
    {
        super.onDestroy();
        // The service is torn down through super first, then the Unity player is stopped.
        mUnityPlayer.quit();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false while no player exists instead of forwarding the key.
        return mUnityPlayer == null ? false : mUnityPlayer.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.onKeyUp(keyCode, event);
    }

    public GestureDetector gestureDetector;
    private ES2GLEngine mGle;
    public UnityPlayer mUnityPlayer;
    private SharedPreferences mPrefs;
    boolean prfDoubleTap;
    private static final String TAG = "Wallpaper";
    
    
    class ES2GLEngine extends GLWallpaperService.LWPGLEngine
    {

        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested)
        {
            // Without a player, the command is still passed to the base engine, but with the
            // action, coordinates and extras dropped.
            if(mUnityPlayer == null)
                return super.onCommand(null, 0, 0, 0, null, false);
            else
                return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);
            Utils.UpdateWeather(getApplicationContext());
        }

        public final void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            // Sets the player's initial running state from the engine's visibility at creation:
            // resumed if shown, paused if hidden.
            if(isVisible())
                mUnityPlayer.resume();
            else
                mUnityPlayer.pause();
        }
        public final void onDesiredSizeChanged(int desiredWidth, int desiredHeight)
        {
            super.onDesiredSizeChanged(desiredWidth, desiredHeight);
            }

        public final void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels)
        {
            super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
            Utils.UpdateWeather(getApplicationContext());
        }

        public void onTouchEvent(MotionEvent event)
        {
            super.onTouchEvent(event);
            // The gesture detector sees each event before Unity does, so a double tap both opens
            // Settings and still reaches the player.
            gestureDetector.onTouchEvent(event);
            mUnityPlayer.onTouchEvent(event);
        }

        public ES2GLEngine(Wallpaper wallpaper, Context context)
        {
            super(wallpaper, context);
            // Sets the outer field from inside the constructor, so mGle points to this engine
            // before the constructor returns to onCreateEngine.
            mGle = this;
        }
    }
}
