/*
 * Fetches current weather for a stored latitude and longitude from the OpenWeatherMap
 * current-weather endpoint and publishes it through static fields: five display lines, txt0 to
 * txt4, and the scene flags curScene, isRain and isSnow. UpdateWeather is the entry point. It
 * limits fetches to one per half hour, checks connectivity, loads the coordinates and unit choice
 * from shared preferences, validates them and starts a background thread. That thread runs
 * updateThreadCore, which downloads JSON through getJSONfromURL, maps the icon name to scene flags
 * and formats the text lines. tryToGetLastKnown separately saves the network provider's last fix
 * under the same preference keys that UpdateWeather reads.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jallenia.trueweather3d.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {


     /**
      * 3,600,000 ms, used only to decide when the offline message replaces the last weather text.
      */
     private static final long TIME_ONE_HOUR       = 60 * 60 * 1000;
     /**
      * 1,800,000 ms, the minimum gap between fetches measured from lastUpdate.
      */
     private static final long TIME_HALF_HOUR      = 30 * 60 * 1000;    //half hour


     //--------------------------------------------------------------------------------

     public static final String S_0 = "0";
     /**
      * String values stored in isRain and isSnow, where S_1 marks that precipitation is present.
      */
     public static final String S_1 = "1";

     /**
      * Values written to curScene by the icon table in updateThreadCore.
      */
     public static final String SCENE_DAY = "0";
     public static final String SCENE_DAY_CLOUD = "1";
     public static final String SCENE_NIGHT = "2";

     //--------------------------------------------------------------------------------

     public static final String OPTIONSNAME = "TRUEWEATHER3D";
     /**
      * Filled in lazily by UpdateWeather. tryToGetLastKnown uses its own local instance of the
      * same preferences file.
      */
     public static SharedPreferences sharedPref = null;

     /**
      * txt0 holds the weather description or a status message. txt1 to txt4 hold labelled values,
      * or are empty while a status message is shown.
      */
     public static String   txt0 = "";
     public static String   txt1 = "";
     public static String   txt2 = "";
     public static String   txt3 = "";
     public static String   txt4 = "";

     public static String  curScene = SCENE_DAY;
     public static String  isRain = S_0;
     public static String  isSnow = S_0;


     /**
      * Overwritten from "prfUseMetricSystem" each time UpdateWeather gets as far as reading
      * preferences.
      */
     public static boolean useMetricSystem = true;

     /**
      * Kept as strings because they are pasted directly into the request URL.
      */
     public static String  strLat;
     public static String  strLong;

     /**
      * Starts at 0, so the first UpdateWeather call is never held back by the half-hour check.
      */
     public static long lastUpdate = 0;

     /**
      * Set on the calling thread before the worker starts, and cleared by the worker when it ends,
      * whether it succeeded or failed.
      */
     public static boolean isUpdating = false;

     //--------------------------------------------------------------------------------

     /** true if the attempt to get the last known location succeeded
      *  @param  context   context
      *  */
     public static boolean tryToGetLastKnown(Context context){
         // Only the network provider is asked. A null fix, or any exception such as a missing
         // location permission, returns false and leaves the preferences unchanged.
         boolean res = false;
         try {
             LocationManager locationManager  = (LocationManager)context. getSystemService(Context.LOCATION_SERVICE);
             Location currentlocation  = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
             if (currentlocation != null)  {

                 strLat  = Double.toString(currentlocation.getLatitude());
                 strLong = Double.toString(currentlocation.getLongitude());

                 //put Location
                 SharedPreferences sharedPref = context. getSharedPreferences(Utils.OPTIONSNAME,Context. MODE_PRIVATE);
                 SharedPreferences.Editor ed = sharedPref.edit();
                 // These key strings must match the ones UpdateWeather reads exactly, including
                 // "prfLongitute".
                 ed.putString("prfLongitute",  strLong );
                 ed.putString("prfLatitude",   strLat  );

                 // commit writes synchronously, so an UpdateWeather call that follows sees the new
                 // coordinates.
                 ed.commit();

                 res = true;
             }
         } catch (Exception e){
         }
       return res;
     }
     //--------------------------------------------------------------------------------
     /** restrict weather-updates
      *  @param  context   context of application
      *  */
     public static void UpdateWeather(Context context){

       if (isUpdating == true) {return;}
       if (context==null){ Log.e("context==null","context==null"); return; }

       long curTime = System.currentTimeMillis();
       // Example: with lastUpdate at 10:00, a call at 10:20 is 20 minutes < 30 and returns; a call
       // at 10:31 goes on.
       if ((curTime-lastUpdate) < TIME_HALF_HOUR) {return;}

       // lastUpdate is not touched here. At 10:45 the old text stays; after 11:00 it becomes the
       // no_internet message.
       if (isOnline(context) == false) {
            // Keeps the last weather text while offline and replaces it only after an hour.
            if ((curTime-lastUpdate) > TIME_ONE_HOUR)
                setWeatherString(context.getString(R.string.no_internet));

            return;
       }

       if (sharedPref==null)
             sharedPref = context. getSharedPreferences(Utils.OPTIONSNAME,Context. MODE_PRIVATE);
       // The empty defaults fail checkLatLong when no location was ever saved, which leads to the
       // sel_city_pref message.
       strLat   = sharedPref.getString ("prfLatitude", ""  );
       strLong  = sharedPref.getString ("prfLongitute", "" );
       useMetricSystem  = sharedPref.getBoolean ("prfUseMetricSystem", true );

       if (checkLatLong()==false) {
           setWeatherString(context.getString (R.string.sel_city_pref));
           return;
       }

       // StartWeatherThread
       isUpdating = true;
       // isUpdating is already true before the thread starts, so an overlapping call returns at
       // the first check.
       startUpdateThread(context);

     }
     //--------------------------------------------------------------------------------
     private static void setWeatherString(String str){
         // Clears the other lines so that a status message appears on its own.
         txt0 = str;
         txt1 = "";
         txt2 = "";
         txt3 = "";
         txt4 = "";
     }
     //--------------------------------------------------------------------------------
     private static void startUpdateThread(final Context context){
         Runnable runnable = new Runnable() {
             public void run() {
                 isUpdating = true;
                 try {
                     updateThreadCore(context);
                     // Reached only when the core returns without throwing. A parse exception
                     // skips it, so the next call can retry at once instead of waiting half an
                     // hour.
                     lastUpdate = System.currentTimeMillis();
                 } catch (Exception e){
                 }
                 isUpdating = false;
             }
         };
         new Thread(runnable).start();
     }
     //--------------------------------------------------------------------------------
     private static void updateThreadCore(Context context) throws Exception {
         String   url = "http://api.openweathermap.org/data/2.5/weather?lat="+strLat
                       +"&lon="+strLong+"&mode=json&appid=YOUR_OPENWEATHERMAP_API_KEY";


         if (useMetricSystem==true) {
             url = url + "&units=metric";
         } else {
             url = url + "&units=imperial";
         }

         JSONObject json = getJSONfromURL (url);
         // A failed download returns normally, so the worker still stamps lastUpdate and the
         // previous text stays.
         if (json==null) {return;}

         // required fields; a missing one aborts the update
         JSONObject jsonSys = json.getJSONObject("sys");
         // The values are read only to require that they exist. getLong throws when either is
         // absent, which ends the update before any field changes.
         jsonSys.getLong("sunrise");
         jsonSys.getLong("sunset");

         JSONArray jsonArrWeather = json.getJSONArray("weather");
         // Only the first weather entry is used. An empty array throws here.
         JSONObject jsonWeather = jsonArrWeather.getJSONObject(0);
         String mDescription = jsonWeather.getString("description");
         String iconTileName = jsonWeather.getString("icon");

         // icon names ending with "n" are night icons
         if (iconTileName.endsWith("n")) {
             // The suffix rule sets a default for codes not in the table below, and the reset of
             // rain and snow clears them for such codes.
             curScene = SCENE_NIGHT;
         } else {
             curScene = SCENE_DAY;
         }
         isRain = S_0;
         isSnow = S_0;

         Log.e("iconTileName", iconTileName);

         // At most one of these checks matches. Day codes 01d to 03d give SCENE_DAY and later day
         // codes give SCENE_DAY_CLOUD; 09, 10 and 11 set rain, and 13 sets snow.
         if (iconTileName.equals("01d")){ curScene = SCENE_DAY; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("01n")){ curScene = SCENE_NIGHT; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("02d")){ curScene = SCENE_DAY; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("02n")){ curScene = SCENE_NIGHT; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("03d")){ curScene = SCENE_DAY; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("03n")){ curScene = SCENE_NIGHT; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("04d")){ curScene = SCENE_DAY_CLOUD; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("04n")){ curScene = SCENE_NIGHT; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("09d")){ curScene = SCENE_DAY_CLOUD; isRain = S_1; isSnow = S_0; }
         if (iconTileName.equals("09n")){ curScene = SCENE_NIGHT; isRain = S_1; isSnow = S_0; }
         if (iconTileName.equals("10d")){ curScene = SCENE_DAY_CLOUD; isRain = S_1; isSnow = S_0; }
         if (iconTileName.equals("10n")){ curScene = SCENE_NIGHT; isRain = S_1; isSnow = S_0; }
         if (iconTileName.equals("11d")){ curScene = SCENE_DAY_CLOUD; isRain = S_1; isSnow = S_0; }
         if (iconTileName.equals("11n")){ curScene = SCENE_NIGHT; isRain = S_1; isSnow = S_0; }
         if (iconTileName.equals("13d")){ curScene = SCENE_DAY_CLOUD; isRain = S_0; isSnow = S_1; }
         if (iconTileName.equals("13n")){ curScene = SCENE_NIGHT; isRain = S_0; isSnow = S_1; }
         if (iconTileName.equals("50d")){ curScene = SCENE_DAY_CLOUD; isRain = S_0; isSnow = S_0; }
         if (iconTileName.equals("50n")){ curScene = SCENE_NIGHT; isRain = S_0; isSnow = S_0; }


         JSONObject jsonMain = json.getJSONObject("main");
         double mTemperatureDegrees = jsonMain.getDouble("temp");
         // Example: 3.6 rounds to 4 and becomes "+4C"; -2.4 gives "-2C"; 0.3 gives "0C" with no
         // plus sign because it is not > 0. Imperial 71.5 gives "72 F", which never gets a plus
         // sign.
         mTemperatureDegrees = Math.round(mTemperatureDegrees);
         String sTemperature = Integer.toString ((int)mTemperatureDegrees);
         if (useMetricSystem==true) {
             sTemperature = sTemperature + "C";
         } else {
             sTemperature = sTemperature + " F";
         }
         if (useMetricSystem==true && mTemperatureDegrees>0){
             sTemperature = "+" + sTemperature;
         }

         // Pressure is cut off by the int cast, so 1013.7 becomes "1013". Wind speed keeps its
         // full double text, such as "3.6".
         String mPressure = Integer.toString ( (int) jsonMain.getDouble("pressure") );
         int mHumidityInt = jsonMain.getInt("humidity");
         String mHumidity = Integer.toString ( mHumidityInt ) + "%";

         JSONObject jsonWind = json.getJSONObject("wind");
         String mSpeed =  Double.toString (jsonWind.getDouble("speed"));

         // The text lines are assigned only after every field has been read, so a parse failure
         // keeps the previous text even if curScene has already changed.
         txt0 = mDescription;
         txt1 = context.getString (R.string.temperature) + " "  + sTemperature;
         txt2 = context.getString (R.string.humidity)    + " "  + mHumidity;
         txt3 = context.getString (R.string.pressure)    + " "  + mPressure;
         txt4 = context.getString (R.string.wind_speed)  + " "  + mSpeed;


     }
     //--------------------------------------------------------------------------------
     private static boolean  checkLatLong(){
       boolean res = false;
       if (strLat==null) {return res;}
       if (strLong==null) {return res;}

       // Example: "-1" fails here because its length is 2; "abc" passes the length check but fails
       // to parse; "0.0" is accepted.
       if (strLat.length() <3) {return res;}
       if (strLong.length()<3) {return res;}

       try {
           Double.parseDouble(strLat);
           Double.parseDouble(strLong);
           res = true;
       }catch (Exception e){ res = false;}

       return res;
     }
     //--------------------------------------------------------------------------------
     // function get json from url
     // by making HTTP POST
     public static JSONObject getJSONfromURL(String url){

         // Returns null on any failure of the request, the read or the parse. The status code is
         // not checked, so an error body that is valid JSON comes back as an object, and
         // updateThreadCore then throws on the missing fields.
         InputStream is = null;
         String result = "";
         JSONObject json = null;

         // Download JSON data from URL
         try {
             HttpClient httpclient = new DefaultHttpClient();
             HttpPost httppost = new HttpPost(url);
             HttpResponse response = httpclient.execute(httppost);
             HttpEntity entity = response.getEntity();
             is = entity.getContent();

         } catch (Exception e) {return json;}

         // Convert response to string
         try {
             // The body is decoded as ISO-8859-1. The newline appended to each line is only
             // whitespace to the JSON parser.
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
             StringBuilder sb = new StringBuilder();
             String line = null;
             while ((line = reader.readLine()) != null)
                 {  sb.append(line + "\n"); }
              // The stream is closed only when the read finishes without error.
              is.close();
              result = sb.toString();

         } catch (Exception e) {return json;}

         // try to parse the string to a JSON object
         try{
              json = new JSONObject(result);
         } catch(Exception e){ return json; }

         return json;
     }
     //--------------------------------------------------------------------------------------------
     public static boolean isOnline( Context ctx ) {

         ConnectivityManager cm =(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

         NetworkInfo netInfo = cm.getActiveNetworkInfo();
         // getActiveNetworkInfo returns null when no network is active, which is treated as
         // offline.
         return netInfo != null && netInfo.isConnectedOrConnecting();
     }
     //--------------------------------------------------------------------------------------------





}
