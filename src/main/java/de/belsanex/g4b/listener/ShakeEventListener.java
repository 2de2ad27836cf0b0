/*
 * Turns accelerometer readings into onShake calls. Each reading's length is taken in g. A reading
 * above the threshold is reported only if the last reported shake lies more than the slop time
 * back.
 */
package de.belsanex.g4b.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake: an acceleration well above gravity. Events that
 * arrive before a listener is set are ignored.
 */
public class ShakeEventListener implements SensorEventListener {
	/** A shake needs more than this many g; walking and a phone at rest stay below it. */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
	/** Readings of the same shake within this time (ns) are reported only once. */
	private static final long SHAKE_SLOP_TIME_NS = 500000000L;

	private OnShakeListener mShakeListener;
	/**
	 * Starts one slop time before zero, so a first shake with any positive timestamp passes the
	 * time check.
	 */
	private long lastShakeTimestamp = -SHAKE_SLOP_TIME_NS;

	/** Callback for a detected shake. */
	public interface OnShakeListener {
		public void onShake();
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// At rest the vector is gravity alone, about 1 g.
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		// A reading of 3 g passes the threshold. The time window counts from the last reported
		// shake, so of readings at 1.0 s, 1.3 s and 1.6 s, the first and third are reported.
		// Ignored readings leave the timestamp unchanged.
		if (gForce > SHAKE_THRESHOLD_GRAVITY && mShakeListener != null
				&& event.timestamp - lastShakeTimestamp > SHAKE_SLOP_TIME_NS) {
			lastShakeTimestamp = event.timestamp;
			mShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
