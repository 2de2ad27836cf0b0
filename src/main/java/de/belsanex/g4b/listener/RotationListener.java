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
 * Turns a needle towards a fixed destination. It uses the latest location fix and a low-pass
 * filtered orientation sensor heading.
 */
public class RotationListener implements LocationListener {
	private final Location destination;
	private Location start;
	private SensorManager mySensorManager;
	private boolean sensorIsEnabled = false;
	private boolean sensorIsSleeping = false;
	private SensorEventListener sensorEventListener;
	private List<Sensor> mySensors;
	private final IRotatorImage view;
	private final Context context;
	private final TextView descTextView;

	public RotationListener(Location destination, IRotatorImage view,
			Context context, TextView descTextView) {
		this.destination = destination;
		this.view = view;
		this.context = context;
		this.descTextView = descTextView;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.start = location;
		// The sensor registers on the first fix only. Later fixes just replace start, which the
		// sensor callback reads on each event.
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
			// The heading filter state lives here, so the first readings ease in from 0 rather
			// than jumping to the sensor value.
			private float filteredAngle = 0;

			@Override
			public void onSensorChanged(SensorEvent event) {
				// do only something if we have a valid gps-position
				if (start != null && destination != null) {
					// get the real bearing between the start location and the
					// destination
					int angle = GeoUtililties.calculateBearing(start,
							destination);
					// this is needed to filter out some jitter from the
					// compass
					float influenceOfNewAngle = 0.1f;
					// as we want the shortest angle between the two bearings
					// this is how we get there
					float diff = event.values[0] - filteredAngle;
					// Each event moves the heading 10% of the shorter way round. For example, 100
					// with reading 120 gives 102. 350 with reading 10 gives diff -340, so it goes
					// 10% of 20 upward to 352, not down to 316.
					if (Math.abs(diff) <= 180) {
						filteredAngle += (influenceOfNewAngle * diff);
					} else {
						filteredAngle -= Math.signum(diff)
								* influenceOfNewAngle
								* (360 - (Math.signum(diff) * diff));
					}
					// just a bunch of angle corrections
					if (filteredAngle < 0) {
						// This keeps the filtered heading in [0, 360). For example, 358 plus 4
						// becomes 2.
						filteredAngle += 360;
					} else if (filteredAngle >= 360) {
						filteredAngle -= 360;
					}
					// how much we need to rotate the directing-needle to reach
					// the destination
					int deviation;
					// if the deviation is greater than 180 degree, we would
					// like to turn the other way
					if (angle - filteredAngle <= 180 && angle - filteredAngle >= -180) {
						// just calculate the difference of the two azimuths
						deviation = (int) (angle - filteredAngle);
					} else if (angle - filteredAngle >= 180) {
						// calculate the angle coming from above
						// TODO check how this works with the special case
						// where we have an angle that is 0 < angle < 180
						deviation = (int) -(360 - angle + filteredAngle);
					} else {
						// again standard calculation
						// TODO same here
						deviation = (int) (360 - filteredAngle + angle);
					}
					// for debuging purposes generate some nice output
					String decText = "Current Position: "
							+ start.getLatitude() + ", " + start.getLongitude()
							+ "" + "\nTarget Position: "
							+ destination.getLatitude() + ", "
							+ destination.getLongitude() + "" + "\nCurrent Heading: " + filteredAngle + ""
							+ "\nTarget Heading: " + angle
							+ "\nDeviation: " + deviation;
					if (descTextView != null)
						descTextView.setText(decText);
					// if you simply subtract the compass azimuth from the real
					// azimuth the needle will be idle
					view.rotate(deviation);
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
	 * Only pauses a registered listener. A second call, or a call before the first fix, does
	 * nothing.
	 */
	public void disableOrientation() {
		if (sensorIsEnabled && !sensorIsSleeping) {
			mySensorManager.unregisterListener(sensorEventListener);
			sensorIsSleeping = true;
		}
	}

	/**
	 * Re-registering uses SENSOR_DELAY_FASTEST, while the first registration used
	 * SENSOR_DELAY_GAME.
	 */
	public void enableOrientation() {
		if (sensorIsEnabled && sensorIsSleeping) {
			mySensorManager.registerListener(sensorEventListener,
					mySensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
			sensorIsSleeping = false;
		}
	}
}
