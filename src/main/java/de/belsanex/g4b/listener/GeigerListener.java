package de.belsanex.g4b.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import de.belsanex.g4b.util.GeoUtililties;
import de.belsanex.g4b.view.MyRotateImageView;

import java.util.List;

/**
 * A listener for the Geiger Counter. When the first location is received, the inner sensor listener
 * is started to update the rotation of the view.
 * 
 */
public class GeigerListener implements LocationListener {

	/**
	 * The sensor is registered once, on the first location fix; later fixes only update start.
	 */
	private boolean sensorIsEnabled = false;
	
	/**
	 * True while disableOrientation has unregistered the listener; it only matters once
	 * sensorIsEnabled is true.
	 */
	private boolean sensorIsSleeping = false;
	
	private SensorManager mySensorManager;
	
	private SensorEventListener sensorEventListener;
	
	private List<Sensor> mySensors;
	
	private final Location destination;
	
	private Location start;
	
	private final MyRotateImageView view;
	
	private final Context context;
	

	public GeigerListener(final Location destination, final MyRotateImageView view, Context context) {
		this.destination = destination;
		this.view = view;
		this.context = context;
	}

	@Override
	public void onLocationChanged(Location location) {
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
	
	
	/**
     * This method is responsible for handing the sensor data. It calculates the destinationBearing 
     * between the user's current location and the destination and rotates the view in such a manner
     * that it always points in the direction of the destination.
     */
    private void startSensor() {
    	sensorEventListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			public void onSensorChanged(SensorEvent event) {
				
				if (start != null && destination != null) {
					int destinationBearing = GeoUtililties.calculateBearing(start, destination);
					int rotate;
					
					// Brings bearing minus azimuth into -180..180 so the view turns the short way.
					// With bearing 10 and azimuth 350, -340 becomes 360 - 350 + 10 = 20. With
					// bearing 350 and azimuth 10, 340 becomes -20.
					if (destinationBearing - event.values[0] <= 180 && destinationBearing - event.values[0] >= -180) {
						rotate = (int) (destinationBearing - event.values[0]);
					} else if (destinationBearing - event.values[0] >= 180) {
						rotate = (int) - (360 - destinationBearing + event.values[0]);
					} else {
						rotate =  (int) (360 - event.values[0] + destinationBearing);
					}
					view.rotate(rotate);
				}
			}
		};
	
		mySensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mySensors = mySensorManager.getSensorList(Sensor.TYPE_ORIENTATION);	
	
		// Uses the first orientation sensor; get(0) throws if the device has none.
		mySensorManager.registerListener(sensorEventListener, mySensors.get(0), SensorManager.SENSOR_DELAY_GAME);
    }
    
    
    /**
     * Disables the orientation sensor.
     */
    public void disableOrientation() {
    	// Does nothing before the first location fix, or if the listener is already unregistered.
    	if (sensorIsEnabled) {
    		if (!sensorIsSleeping) {
    			mySensorManager.unregisterListener(sensorEventListener);
    			sensorIsSleeping = true;
    		}
    	}
    }
    
    
    /**
     * Enables the orientation sensor.
     */
    public void enableOrientation() {
    	if (sensorIsEnabled) {
        	if (sensorIsSleeping) {
        		// Resumes at the fastest rate, not the game rate used for the first registration.
        		mySensorManager.registerListener(sensorEventListener, mySensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
        		sensorIsSleeping = false;
        	}
    	}
    }
}
