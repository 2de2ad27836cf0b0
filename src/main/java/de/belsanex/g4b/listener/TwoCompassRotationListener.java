package de.belsanex.g4b.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.TextView;

import de.belsanex.g4b.util.GeoUtililties;

import java.util.List;

/**
 * Compass with two layers. The outside dial turns against the heading, and the inside needle
 * points at the destination. Raw sensor headings are used with no filtering.
 */
public class TwoCompassRotationListener implements LocationListener {
	private final Location destination;
	private Location start;
	private SensorManager mySensorManager;
	private boolean sensorIsEnabled = false;
	private boolean sensorIsSleeping = false;
	private SensorEventListener sensorEventListener;
	private List<Sensor> mySensors;
	private final IRotatorImage inside;
	private final IRotatorImage outside;
	private final Context context;
	private final TextView descTextView;

	public TwoCompassRotationListener(Location destination,
			IRotatorImage outside, IRotatorImage inside, Context context,
			TextView descTextView) {
		this.destination = destination;
		this.outside = outside;
		this.inside = inside;
		this.context = context;
		this.descTextView = descTextView;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix starts the sensor. Later fixes update start for the next event.
		this.start = location;
		if (!sensorIsEnabled) {
			sensorIsEnabled = true;
			startSensor();
		}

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

	private void startSensor() {
		sensorEventListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// do only something if we have a valid gps-position
				if (start != null && destination != null) {
					// get the real bearing between the start location and the
					// destination
					int angle = GeoUtililties
							.calculateBearing(start, destination);
					// how much we need to rotate the directing-needle to reach
					// the destination
					int deviation;
					// if the deviation is greater than 180 degree, we would
					// like to turn the other way
					if (angle - event.values[0] <= 180
							&& angle - event.values[0] >= -180) {
						// just calculate the difference of the two azimuths
						deviation = (int) (angle - event.values[0]);
					} else if (angle - event.values[0] >= 180) {
						// calculate the angle coming from above
						// TODO check how this works with the special case
						// where we have an angle that is 0 < angle < 180
						deviation = (int) -(360 - angle + event.values[0]);
					} else {
						// again standard calculation
						// TODO same here
						deviation = (int) (360 - event.values[0] + angle);
					}
					// for debuging purposes generate some nice output
					String decText = "Current Position: "
							+ start.getLatitude() + ", " + start.getLongitude()
							+ "" + "\nTarget Position: "
							+ destination.getLatitude() + ", "
							+ destination.getLongitude() + ""
							+ "\nCurrent Heading: " + event.values[0] + ""
							+ "\nTarget Heading: " + angle
							+ "\nDeviation: " + deviation;
					if (descTextView != null)
						descTextView.setText(decText);

					// If you simply subtract the compass azimuth from the real
					// azimuth the needle will be idle
					inside.rotate(deviation);

					// turn the outer compass against the current heading
					outside.rotate(-event.values[0]);
				}
			}

			@SuppressWarnings("unused")
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		mySensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mySensors = mySensorManager
				.getSensorList(android.hardware.Sensor.TYPE_ORIENTATION);
		// Needs at least one TYPE_ORIENTATION sensor; an empty list makes get(0) throw.
		mySensorManager.registerListener(sensorEventListener,
				mySensors.get(0), SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * This does nothing before the first fix or when already paused.
	 */
	public void disableOrientation() {
		if (sensorIsEnabled && !sensorIsSleeping) {
			mySensorManager.unregisterListener(sensorEventListener);
			sensorIsSleeping = true;
		}
	}

	/**
	 * Resumes at SENSOR_DELAY_FASTEST rather than the initial SENSOR_DELAY_GAME.
	 */
	public void enableOrientation() {
		if (sensorIsEnabled && sensorIsSleeping) {
			mySensorManager.registerListener(sensorEventListener,
					mySensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
			sensorIsSleeping = false;
		}
	}
}
