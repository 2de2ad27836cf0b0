package de.belsanex.g4b.threads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import de.belsanex.g4b.R;
import de.belsanex.g4b.TabHostPoiDetail;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.exceptions.NotInitializedException;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.util.JSONProcessor;
import de.belsanex.g4b.util.OfflineCache;
import de.belsanex.g4b.util.OnlineCache;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a POI with its details and opens TabHostPoiDetail for it.
 */
public class POIManagerThreadWithDetails extends HTTPManagerThread {

	private static final String TAG = POIManagerThreadWithDetails.class.getSimpleName();
	/**
	 * Set through setRouteId before execute. While it is null, details always come from the online
	 * cache or the server.
	 */
	private String routeId;
	
	// request for poi's details
	public POIManagerThreadWithDetails(Activity activity, String msg, boolean showProgress){
		super(activity, msg, showProgress);
	}
	
	
	@Override
	protected String doInBackground(Object... object) {
		//check if caches are up
    	OfflineCache.initialize(activity);
    	OnlineCache.initialize(activity);
    	
		String jsonPOIResult = null;
		try {
			// Only the first argument is used. Anything other than a POI returns null, which shows
			// the error dialog.
			if(object[0] instanceof POI) {
				POI poi = (POI)object[0];

				//if current route is downloaded we get the poi's details from offline cache
				if( routeId != null
						&& OfflineCache.isInitialized() 
						&& OfflineCache.getInstance().isRouteDownloaded(routeId)) {
					//get details
					jsonPOIResult = OfflineCache.getInstance().getPOI(poi.getUid()+"");
				} else {
					//we want to get details from online cache
					
					//check online cache
					jsonPOIResult = OnlineCache.getInstance().getPOI(poi.getUid() + "");
					//details are not in cache
					//get them from server
					if(jsonPOIResult == null) {
						String poiURL = Config.BASEURL_FOR_POI + poi.getUid();
						InputStream instream = ActivityUtilities.retrieveInputStream(poiURL);
						
						// The downloaded details are stored in the online cache under the POI's
						// uid.
						jsonPOIResult = OnlineCache.getInstance().saveAndReturnPOIDetails(instream, poi.getUid());
					}
				}
				
				//process JSON object
				if (jsonPOIResult != null) {
					//fill the existing POI object with its details
					JSONProcessor.createPOIWithDetails(new JSONObject(jsonPOIResult), poi);
					Log.d(TAG, poi.getName() + " has been created as POI with Details");
					// Published so the detail activity starts on the UI thread as soon as the POI
					// is ready.
					publishProgress(poi);
				} else
					Log.d(TAG, "Result is null");
			}
		} catch (JSONException e) {
			Log.e(TAG, "Cannot parse content: ",e);
			jsonPOIResult = null;
		} catch (IOException e) {
			Log.e(TAG, "Cannot read content: ", e);
		} catch (NotInitializedException e) {
			Log.e(TAG, "Cannot access cache: ",e);
		}
		// Raw JSON text, or null after a failure, which shows the error dialog.
		return jsonPOIResult;
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if(values[0] instanceof POI) {
			POI poi = (POI)values[0];
			Intent poiDetail = new Intent(activity, TabHostPoiDetail.class);
			poiDetail.putExtra("poi", poi);
			
			activity.startActivity(poiDetail);
		}
	}


	@Override
	protected void onPostExecute(Object object) {
		if(object == null) {
			new ExceptionSimple(activity, 
					activity.getResources().getString(R.string.no_poi_available), 
					activity.getResources().getString(R.string.no_poi_available_reason), 
					activity.getResources().getString(R.string.ok), false);
		}
		if (showProgress)
			dialog.dismiss();
	}


	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (dialog != null)
			dialog.dismiss();
	}


	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}
}
