/*
 * Answers one location request through a LocationResult callback. requestGoodAsNewLocation first
 * tries the providers' last-known fixes. Only when none is recent does it register the shared
 * listener, which cancels itself on its first fix before calling back. cancel stops a request that
 * is still waiting.
 */
package de.belsanex.g4b.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Finds one location: a recent last-known fix of GPS or network at once, else the first new fix
 * from the enabled providers, after which it stops listening.
 */
public class MyLocation {
	/** Last-known fixes older than this (ms, three minutes) are not used. */
	private static final long MAX_AGE = 180000;

	private LocationManager locationManager;
	private LocationResult locationResult;

	/**
	 * One listener instance is registered with every enabled provider, so the single removeUpdates
	 * in cancel takes it off all of them.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Cancels before calling back, so fixes are no longer requested from either provider.
			cancel();
			locationResult.gotLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * A pending request is replaced by the new one. Updates arrive on the calling thread's
	 * looper.
	 */
	public void requestGoodAsNewLocation(Context context, LocationResult result) {
		cancel();
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			Location last = locationManager.getLastKnownLocation(provider);
			// GPS is checked before network, so a recent GPS fix wins. A fix taken 120000 ms ago
			// is used; one taken 200000 ms ago is not.
			if (last != null && System.currentTimeMillis() - last.getTime() < MAX_AGE) {
				result.gotLocation(last);
				return;
			}
		}
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			// If neither provider is enabled, nothing is registered and result is never called.
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
	}

	/** Stops listening; does nothing when no request is pending. */
	public void cancel() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/** Receives the location found. */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
