/*
 * Obtains a single location fix and publishes it to the app through one lazily created shared
 * instance. getLocationOnce uses a GPS last-known fix no older than three minutes, else a network
 * one, else registers the listener on both providers. Every fix, cached or live, goes through
 * setLocation. setLocation stores it here and in CurrentLocation, sends the new-position broadcast
 * and removes the update registration.
 */
package de.belsanex.g4b.listener;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import de.belsanex.g4b.pojo.CurrentLocation;

import java.sql.Time;
import java.util.Calendar;

import org.osmdroid.util.GeoPoint;

public class SingleLocationProvider {
	/**
	 * Shared by every caller of getInstance; once created it is never replaced.
	 */
	private static SingleLocationProvider instance = null;

	private static final String TAG = SingleLocationProvider.class
			.getSimpleName();

	private Context context;
	private Location location;

	private LocationManager locationManager;
	private SingleLocationListener locationListener;

	private SingleLocationProvider(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new SingleLocationListener(this);
	}

	/**
	 * Only the context from the first call is kept; contexts passed later are ignored.
	 */
	public static SingleLocationProvider getInstance(Context context) {
		if (instance != null)
			return instance;
		instance = new SingleLocationProvider(context);
		return instance;
	}

	public void getLocationOnce() {
		Location lastKnownLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// 180000 ms is three minutes, so a fix taken 200 seconds ago fails the check below and the
		// next source is tried.
		long someTimeAgo = Calendar.getInstance().getTimeInMillis() - 180000;

		// use a last known location only if it is recent enough
		if (lastKnownLocation != null && new Time(lastKnownLocation.getTime()).after(new Time(someTimeAgo)))
			setLocation(lastKnownLocation);
		else {
			lastKnownLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			someTimeAgo = Calendar.getInstance().getTimeInMillis() - 180000;

			if (lastKnownLocation != null && new Time(lastKnownLocation.getTime()).after(new Time(someTimeAgo)))
				setLocation(lastKnownLocation);
			else {
				// Zero minimum time and distance ask for the first update as soon as either
				// provider has one; whichever arrives first ends both registrations through
				// setLocation.
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						locationListener);
			}
		}
	}

	public void setLocation(Location location) {
		Log.d(TAG, "LOCATION FOUND!");
		this.location = location;
		CurrentLocation.setLocation(location);
		Intent broadcastIntent = new Intent("de.belsanex.g4b.new_pos");
		context.sendBroadcast(broadcastIntent);

		// This also runs when a cached fix was used and nothing was registered.
		locationManager.removeUpdates(locationListener);
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Returns null until some location has been set.
	 */
	public GeoPoint getGeopoint() {
		return location == null ? null : new GeoPoint(location.getLatitude(),
				location.getLongitude());
	}
}
