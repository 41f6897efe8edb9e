/*
 * Lets the user set a weather location by typing latitude and longitude, or by searching a place
 * name with the MapQuest geocoding service. Values are stored in the preferences file named by
 * Utils.OPTIONSNAME. Clicking the location preference opens a dialog whose OK button calls
 * setVisibleProgress and then startGeocode. The lookup runs on a new thread, and its results reach
 * the list adapter through runOnUiThread. Picking a row saves the name, longitude and latitude,
 * and UpdatePrefs then refreshes the summaries. The dialog field and the nowGeocoding flag are
 * shared by the UI thread and the worker thread.
 */
package com.jallenia.trueweather3d;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jirbo.adcolony.AdColonyVideoAd;
import com.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PrefsFragment extends PreferenceFragment implements AdapterView.OnItemClickListener {
	ItemListAdapter itemListAdapter = null;
	/**
	 * True while a lookup is running. setVisibleProgress sets it, and the OK button checks it so
	 * only one lookup runs at a time.
	 */
	boolean nowGeocoding = false;
	/**
	 * Holds the most recently opened city dialog. It stays null until the location preference is
	 * clicked while online. The worker thread reads views from it.
	 */
	Dialog dialog;
	AdColonyVideoAd ad = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must run before addPreferencesFromResource, so the XML preferences use the same
		// file that UpdatePrefs and onItemClick read and write.
		getPreferenceManager().setSharedPreferencesName(Utils.OPTIONSNAME);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.prefs);
		UpdatePrefs();
		
		// A single adapter serves every dialog this fragment opens. Earlier results stay listed
		// until startGeocode clears them.
		itemListAdapter = new ItemListAdapter(getActivity());
		ad = new AdColonyVideoAd();

		Preference prfLocationName = findPreference("prfLocationName");
		prfLocationName.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
	        	if (!Utils.isOnline(getActivity())) {
	        		showWarning(getString(R.string.no_internet));
	        	} else {
		        	// Each click builds a fresh dialog and replaces the field, so later callbacks
		        	// act on the newest dialog.
		        	dialog = new Dialog(getActivity());
		
		        	dialog.setContentView(R.layout.city_sel);
		        	dialog.setTitle(R.string.find_your_city);
		        	
		        	ListView listView = (ListView) dialog.findViewById(R.id.listViewCity);
		        	
		        	listView.setAdapter(itemListAdapter);
		        	listView.setOnItemClickListener(PrefsFragment.this);

		        	Button btnOk = (Button) dialog.findViewById(R.id.buttonOk);
		        	btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!nowGeocoding) {
								// The flag is set and the progress bar shown before the worker
								// thread starts. A second tap during a lookup is therefore
								// ignored.
								setVisibleProgress(true);
								startGeocode();
							}
						}
		        	});
		        	dialog.show();
	        	}
	        	return true;
	        }
		});
		
		
		Preference prfDownload = findPreference("prfDownload");
		prfDownload.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        public boolean onPreferenceClick(Preference preference) {
               	try {
            		// The video ad is shown only when it is ready, and any exception from the ad
            		// library is dropped.
            		if (ad.isReady()) {
            			ad.show();
            		}
               	} catch (Exception e) {
               		
               	}
	        	return true;
	        }
		});				
		
		
		final EditTextPreference prfLongitute = (EditTextPreference)findPreference("prfLongitute");
		prfLongitute.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	// The summary shows the typed value at once. Returning true lets the preference
	        	// store it.
	        	prfLongitute.setSummary(newValue.toString());
	        	return true;
	        }
		});
		
		final EditTextPreference prfLatitude = (EditTextPreference)findPreference("prfLatitude");
		prfLatitude.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        public boolean onPreferenceChange(Preference preference, Object newValue) {
	        	prfLatitude.setSummary(newValue.toString());
	        	return true;
	        }
		});
	}
	
	/**
	 * The flag changes at once on the calling thread, while the views are switched on the UI
	 * thread. While true, the progress bar replaces the city text field. False restores the text
	 * field.
	 */
	void setVisibleProgress(final boolean value) {
		nowGeocoding = value;
		final Runnable action = new Runnable() {
			public void run() { 
				if (value) {
					ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.VISIBLE);
					EditText etCityName = (EditText) dialog.findViewById(R.id.editTextCity);
					etCityName.setVisibility(View.GONE);
				} else {
					ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.GONE);
					EditText etCityName = (EditText) dialog.findViewById(R.id.editTextCity);
					etCityName.setVisibility(View.VISIBLE);
				}
			}
		};
		runOnUiThread(action);
	}
	
	/**
	 * Posts the action to the UI thread while the fragment has an activity. Once the screen is
	 * left there is none, and its dialog needs no update.
	 */
	private void runOnUiThread(Runnable action) {
		Activity activity = getActivity();
		if (activity != null) activity.runOnUiThread(action);
	}
	
	/**
	 * The list is cleared on the calling thread before the worker starts, so old results vanish
	 * while the new query runs.
	 */
	public void startGeocode() {
		itemListAdapter.list.clear();
		itemListAdapter.notifyDataSetChanged();
		Runnable runnable = new Runnable() {
			public void run() {
				// Filled on this thread, and handed to the adapter on the UI thread.
				final ArrayList<ItemLocation> found = new ArrayList<ItemLocation>();
				EditText etCityName = (EditText) dialog.findViewById(R.id.editTextCity);
				String sel_location = etCityName.getText().toString();
					
				// An empty name sends no request. It only hides the progress bar again.
				if (sel_location.length() == 0) {
					setVisibleProgress(false);
				} else {
					String api_key = "YOUR_MAPQUEST_API_KEY";
					String encodedLocation;
					try {
						// Percent-encoding keeps the query valid. For example, "New York" becomes
						// "New+York".
						encodedLocation = URLEncoder.encode(sel_location, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						encodedLocation = sel_location;
					}
					String url = "http://open.mapquestapi.com/geocoding/v1/address?key=" + api_key + "&location=" + encodedLocation;
					JSONObject json = Utils.getJSONfromURL(url);
					// A null response ends the lookup with a warning, and the list stays empty.
					if ( json == null) {
						setVisibleProgress(false);
						showWarning(dialog.getContext().getString(R.string.some_troubles));
					} else {
						try {
							JSONArray jsonArrResults = json.getJSONArray("results");
							// Only the first result's locations are read. An empty results array
							// throws JSONException here, which leads to the warning below.
							JSONObject jsonTmpObj = jsonArrResults.getJSONObject(0);
							JSONArray jsonArrLocations = jsonTmpObj.getJSONArray("locations");
							
							for (int i = 0; i < jsonArrLocations.length(); i++) {
								 JSONObject jsonElem = jsonArrLocations.getJSONObject(i);
								 
								 String adminArea1Type = "";
								 String adminArea1 = "";
								 
								 // Each type and name pair is optional. If either key is missing,
								 // both are blanked and that level is left out of the label.
								 try {
									 adminArea1Type = jsonElem.getString("adminArea1Type");
									 adminArea1 = jsonElem.getString("adminArea1");
								 } catch(Exception e) {
									 adminArea1Type = "";
									 adminArea1 = "";
								 }
								 
								 String adminArea2Type ="";
								 String adminArea2 = "";
								 
								 try {
									 adminArea2Type = jsonElem.getString("adminArea2Type");
									 adminArea2 = jsonElem.getString("adminArea2");
								 } catch(Exception e) {
									 adminArea2Type ="";
									 adminArea2 = "";
								 }
								 
								 String adminArea3Type ="";
								 String adminArea3 = "";
								 
								 try {
									 adminArea3Type = jsonElem.getString("adminArea3Type");
									 adminArea3 = jsonElem.getString("adminArea3");
								 } catch(Exception e) {
									 adminArea3Type ="";
									 adminArea3 = "";
								 }
								 
								 String adminArea4Type ="";
								 String adminArea4 = "";
								 
								 try {
									 adminArea4Type = jsonElem.getString("adminArea4Type");
									 adminArea4 = jsonElem.getString("adminArea4");
								 } catch(Exception e) {
									 adminArea4Type ="";
									 adminArea4 = "";
								 }
								 
								 
								 String adminArea5Type ="";
								 String adminArea5 = "";
								 
								 try {
									 adminArea5Type = jsonElem.getString("adminArea5Type");
									 adminArea5 = jsonElem.getString("adminArea5");
								 } catch(Exception e) {
									 adminArea5Type ="";
									 adminArea5 = "";
								 }
								 
								 String adminArea6Type ="";
								 String adminArea6 = "";
								 
								 try {
									 adminArea6Type = jsonElem.getString("adminArea6Type");
									 adminArea6 = jsonElem.getString("adminArea6");
								 } catch(Exception e) {
									 adminArea6Type ="";
									 adminArea6 = "";
								 }
								 
								 String cityLabel = "";
								 
								 // Each non-empty level adds "type: name ". For example, a country
								 // level "Country"/"US" and a city level "City"/"Denver" give
								 // "Country: US City: Denver ", with a trailing space.
								 if (adminArea1.length() > 0) {
									 cityLabel += adminArea1Type + ": " + adminArea1 + " ";
								 }
								 
								 if (adminArea2.length() > 0) {
									 cityLabel += adminArea2Type + ": " + adminArea2 + " ";
								 }
								 
								 if (adminArea3.length() > 0) {
									 cityLabel += adminArea3Type + ": " + adminArea3 + " ";
								 }
								 
								 if (adminArea4.length() > 0) {
									 cityLabel += adminArea4Type + ": " + adminArea4 + " ";
								 }
								 
								 if (adminArea5.length() > 0) {
									 cityLabel += adminArea5Type + ": " + adminArea5 + " ";
								 }
								 
								 if (adminArea6.length() > 0) {
									 cityLabel += adminArea6Type + ": " + adminArea6 + " ";
								 }								 								 
								 
								 JSONObject jsonLatLon = jsonElem.getJSONObject("latLng");
								 String strLat = jsonLatLon.getString("lat");
								 String strLng = jsonLatLon.getString("lng");
								 
								 double lat = Double.parseDouble(strLat);
								 double lng = Double.parseDouble(strLng);
								 						 
								 // Entries with coordinates outside the valid ranges are skipped.
								 // For example, lat 95.0 is dropped. The original strings are kept
								 // for storage, not the parsed doubles.
								 if (lat < -90.0 || lat > 90.0 || lng < -180.0 || lng > 180.0) continue;
								 
								 ItemLocation item = new ItemLocation(cityLabel, strLng, strLat);
								 found.add(item);
							}
							
						} catch (JSONException e) {
							// A malformed response shows a warning, and none of its entries.
							showWarning(dialog.getContext().getString(R.string.some_troubles));
							setVisibleProgress(false);
							return;
						}
						// The progress bar is restored before the results are posted, and each
						// reaches the UI thread as a separate runnable.
						setVisibleProgress(false);
						
						// The adapter is filled and notified on the UI thread, after which the keyboard
						// is hidden.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The adapter's list feeds the ListView, so it is filled and
								// notified only on the UI thread.
								itemListAdapter.list.addAll(found);
								itemListAdapter.notifyDataSetChanged();
								EditText etCityName = (EditText) dialog.findViewById(R.id.editTextCity);
								InputMethodManager imm = (InputMethodManager)dialog.getContext().getSystemService(
									      Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(etCityName.getWindowToken(), 0);								
							}
						});
						
					}
				}				
			}
		};
			    
		runNewThread(runnable);
	}
	
	
	/**
	 * Returns the thread already started. The runnable runs once on it.
	 */
	public static Thread runNewThread(final Runnable runnable) {
	    Thread t = new Thread() {
	        public void run() {
	            runnable.run();
	        }
	    };
	    t.start();
	    return t;
	}	
	
	
	/**
	 * May be called from any thread, since the dialog is built on the UI thread. The same text is
	 * used as both title and message.
	 */
	protected void showWarning(final String string) {
		final Runnable action = new Runnable() { 
			public void run() { 
				// No warning is shown once the screen is left.
				if (getActivity() == null) return;
				AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
				dlgAlert.setMessage(string);
				dlgAlert.setTitle(string);
				dlgAlert.setPositiveButton("Ok",
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
				dlgAlert.setCancelable(true);
				dlgAlert.create().show();
			}
		};
		runOnUiThread(action);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bounds check ignores positions the adapter cannot supply.
		if (position >= 0 && position < itemListAdapter.getCount()) {
			ItemLocation item = itemListAdapter.getItem(position);
			dialog.dismiss();
			
			// Save the selected location
			SharedPreferences sharedPref = getActivity().getSharedPreferences(Utils.OPTIONSNAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putString("prfLocationName", item.name);	 
			edit.putString("prfLongitute", item.longitude);
			edit.putString("prfLatitude", item.latitude);
			// commit writes synchronously, so UpdatePrefs below reads the new values.
			edit.commit();
			UpdatePrefs();
		}
	}
	
	/**
	 * Fills the summaries from the stored values. An unset name falls back to the sel_city_pref
	 * string, and unset coordinates show as empty. Runs at creation and after each saved
	 * selection.
	 */
	private void UpdatePrefs() {
		SharedPreferences sharedPref = getActivity().getSharedPreferences(Utils.OPTIONSNAME, Context.MODE_PRIVATE);
		String name = sharedPref.getString("prfLocationName", getString(R.string.sel_city_pref));
		String strLat = sharedPref.getString("prfLatitude", "");
		String strLong = sharedPref.getString("prfLongitute", "");
					
		Preference prfLocationName = findPreference("prfLocationName");
		prfLocationName.setSummary(name); 
		
		EditTextPreference prfLatitude = (EditTextPreference)findPreference("prfLatitude");
		prfLatitude.setSummary(strLat);
		
		EditTextPreference prfLongitute = (EditTextPreference)findPreference("prfLongitute");
		prfLongitute.setSummary(strLong);
		
		// Each refresh, including the first one at creation, resets the shared Utils.lastUpdate to
		// zero.
		Utils.lastUpdate = 0L;
	}
}
