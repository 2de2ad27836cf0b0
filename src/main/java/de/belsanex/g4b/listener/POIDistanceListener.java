package de.belsanex.g4b.listener;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import de.belsanex.g4b.pojo.CurrentLocation;

import java.sql.Time;
import java.util.Calendar;

/**
 * This class broadcasts the current position every time the position of
 * the user has changed.
 */
public class POIDistanceListener implements LocationListener {

	/** The app context. */
	private final Context context;

	/** the LOG TAG */
	private static final String TAG = POIDistanceListener.class.getSimpleName();

	/**
	 * Initialize a new POIDistanceListener.
	 * 
	 * @param context The app context.
	 * @param locationManager The location manager instance.
	 * @param bestProvider The location provider.
	 */
	public POIDistanceListener(Context context, LocationManager locationManager, String bestProvider) {
		Log.d(TAG, "A PoiDistanceListener is used");
		// Must be set before the onLocationChanged call below, which broadcasts through it.
		this.context = context;
		
		// get last known location
		Location location = locationManager.getLastKnownLocation(bestProvider);
		if (location != null) {
			// use the last known location only if it's at most 2 minutes old
			long timeOfLastKnownLocation = location.getTime();
			// The fix must be newer than two minutes ago. Example: now 500,000 ms gives a cutoff of
			// 380,000 ms, so a fix at 400,000 ms is published.
			long cutoffTime = Calendar.getInstance().getTimeInMillis() - 120000L;
	
			Log.d(TAG, "Cutoff time in ms: " + cutoffTime);
			Log.d(TAG, "Time of Last known location in ms: " + timeOfLastKnownLocation);
			
			Time cutoff = new Time(cutoffTime);
	        Time locationTime = new Time(timeOfLastKnownLocation);
	        if (locationTime.after(cutoff)) {
				onLocationChanged(location);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG,"new Location for a POI" + location.getLatitude() + " " + location.getLongitude());
		// Stored before the broadcast so receivers read the new position.
		CurrentLocation.setLocation(location);
		context.sendBroadcast(new Intent("de.belsanex.g4b.new_pos"));
	}

	@Override
	public void onProviderDisabled(String provider) {
		// nothing
	}

	@Override
	public void onProviderEnabled(String provider) {
		// nothing
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing
	}
}
