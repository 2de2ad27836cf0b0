/*
 * Fetches the POI list JSON, taking it from the online cache when present and otherwise from the
 * server, where the download is saved into the cache on the way. It parses each entry into a light
 * POI for the results list. The list goes back to the UI thread, where it is sent out as a sticky
 * broadcast, or an empty list shows a message instead. Parse, I/O and cache errors are only logged
 * and leave the list as far as it got.
 */
package de.belsanex.g4b.threads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import de.belsanex.g4b.R;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.exceptions.NotInitializedException;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.util.JSONProcessor;
import de.belsanex.g4b.util.OnlineCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class POIManagerThreadForList extends HTTPManagerThread {

	// request for pois
	private static final String TAG = POIManagerThreadForList.class.getSimpleName();

	public POIManagerThreadForList(Activity activity, String msg, boolean showProgress) {
		super(activity, msg, showProgress);
	}


	@Override
	protected ArrayList<Object> doInBackground(Object... object) {

		ArrayList<Object> POIList = new ArrayList<Object>();
		try {
			//get pois either from cache or server
			OnlineCache.initialize(activity);
			String poisListJson = OnlineCache.getInstance().getPOIList();
			if(poisListJson == null) {
				// The server is asked only on a cache miss; saveAndReturnPOIList stores the stream
				// and returns its text, and a null return leads to the error log below.
				InputStream instream = ActivityUtilities.retrieveInputStream(Config.POISERVICELONG);
				poisListJson = OnlineCache.getInstance().saveAndReturnPOIList(instream);

				//POIs from server
				Log.i(TAG, "Loaded poi list from server");
			} else {
				Log.i(TAG, "Loaded poi list from cache");
			}
			if(poisListJson != null) {
				//create JSON Array from String
				JSONArray jsonPOIList = new JSONArray(poisListJson);

				//process JSON object for each poi
				for (int i = 0; i < jsonPOIList.length(); i++) {

					//POI "light" that will be used in the results list
					POI poiForList = JSONProcessor.createPOIForList(jsonPOIList.getJSONObject(i), null);
					// A JSONException on a later entry stops the loop but keeps the POIs added
					// before it.
					POIList.add(poiForList);
				}
			} else {
				Log.e(TAG, "Could not get poi list from server");
			}
		} catch (JSONException e) {
			Log.e(TAG, "Cannot parse content: ", e);
		} catch (IOException e) {
			Log.e(TAG, "Cannot parse content: ", e);
		} catch (NotInitializedException e) {
			Log.e(TAG, "Cannot access cache: ",e);
		}

		// Never null: any failure before the first POI gives an empty list, which onPostExecute
		// turns into the no-POIs dialog.
		return POIList;
	}



	@Override
	protected void onPostExecute(Object objects) {
		ArrayList<Object> objectsAsArr = (ArrayList<Object>) objects;
		// An empty list shows a message dialog instead of a broadcast; the progress dialog closes
		// either way.
		if (objectsAsArr.size() > 0) {
			Intent i = new Intent();
			i.setAction("de.belsanex.g4b.new_poi_list");
			i.putExtra("poi_list",objectsAsArr);
			// Sticky, so a receiver registered after this call still gets the last list; receivers
			// must use this exact action and the poi_list extra.
			activity.sendStickyBroadcast(i);
			if (showProgress && activity != null) {
				dialog.dismiss();
			}
		} else {
			if (showProgress && activity != null) {
				dialog.dismiss();
			}
			new ExceptionSimple(activity, activity.getString(R.string.no_pois_available), 
					activity.getString(R.string.no_pois_available_reason), 
					activity.getString(R.string.dialog_ok), true);
		}

	}


	@Override
	protected void onCancelled() {
		super.onCancelled();
		// The dialog may be null when no progress was requested.
		if (activity != null && dialog != null) {
			dialog.dismiss();
		}
	}


	@Override
	public String toString() {
		return "PoiListThread";
	}

}
