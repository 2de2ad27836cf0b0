/*
 * A location listener that passes each fix unchanged to its SingleLocationProvider; the other
 * callbacks do nothing.
 */
package de.belsanex.g4b.listener;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Hands each new fix to the SingleLocationProvider, which removes this listener again.
 */
public class SingleLocationListener implements LocationListener {
	/**
	 * Set once, so every fix goes to the same provider.
	 */
	private final SingleLocationProvider provider;

	public SingleLocationListener(SingleLocationProvider provider) {
		this.provider = provider;
	}

	@Override
	public void onLocationChanged(Location location) {
		provider.setLocation(location);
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
}
