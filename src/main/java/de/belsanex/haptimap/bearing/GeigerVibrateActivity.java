package de.belsanex.haptimap.bearing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import de.belsanex.g4b.listener.RotationListener;
import de.belsanex.haptimap.bearing.pojo.BPOI;
import de.belsanex.haptimap.bearing.view.GeigerVibrateImageView;

/**
 * Compares the direction of the destination (relative to the current phone
 * position) and the phone's direction. In order to correctly compare the
 * directions, the clockwise orientation is recalculated in a range between -180
 * and 180 degrees.
 * 
 * 
 */
public class GeigerVibrateActivity extends Activity {
	/** Listens to the sensors of the app. */
	private RotationListener angleListener;
	/**
	 * Location manager. It's only task is to update the angleListener, in order
	 * to keep the angle change workflow going.
	 */
	private LocationManager locManager;
	/**
	 * The imageview used to do the geiger pointer animation and start the
	 * vibrator class.
	 */
	private GeigerVibrateImageView geigerPointer;
	/** Shows the angle difference between our phone and the target destination. */
	private TextView descTextView;

	/** Activity initialization. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires a "prev_intent" extra holding a BPOI under "destination". Without it this
		// throws NullPointerException.
		Intent prev = (Intent) getIntent().getParcelableExtra("prev_intent");
		BPOI destinationPOI = (BPOI) prev.getExtras().getSerializable(
				"destination");

		// creating a new location from the given place
		Location destLocation = new Location("dest");
		destLocation.setLatitude(destinationPOI.getLat());
		destLocation.setLongitude(destinationPOI.getLon());

		setContentView(R.layout.hmtk_geiger_vibrate_layout);

		// connecting the used controls with the controls in the xml
		geigerPointer = (GeigerVibrateImageView) findViewById(R.id.GeigerPointer);
		descTextView = (TextView) findViewById(R.id.descText);
		geigerPointer.isGeiger(true);

		// initializing the parameters for the angleListener
		angleListener = new RotationListener(destLocation, geigerPointer, this,
				descTextView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// enable orientation in order to feeling vibrations for every angle
		// change
		angleListener.enableOrientation();

		// create new location manager...
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// ...linked to the angleListener, so that the angleListener is informed
		// when the location of the user changes
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000,
				10, angleListener);
		// create animation
		geigerPointer.create();
		Log.v("wichtig", "onResume");

		// trying to retrieve a location value in order to start with usable
		// values
		Location currLoc = locManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (currLoc != null) {
			// The last known fix is passed on only when it is at most 30 s old.
			if (System.currentTimeMillis() - currLoc.getTime() <= 30000) {
				angleListener.onLocationChanged(currLoc);
			}
		}
	}

	/** Disable updates. */
	@Override
	protected void onPause() {
		super.onPause();
		// Stop animation when paused
		if (geigerPointer != null && angleListener != null) {
			geigerPointer.stopThread();
			// disable listening to the orientation updates
			angleListener.disableOrientation();
			// stop looking for location updates
			locManager.removeUpdates(angleListener);
		}
		Log.v("wichtig", "onPause");
	}
}
