package de.belsanex.haptimap.bearing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import de.belsanex.g4b.listener.RotationListener;
import de.belsanex.haptimap.bearing.pojo.BPOI;
import de.belsanex.haptimap.bearing.view.CompassImageView;
import de.belsanex.haptimap.bearing.view.RotatorImage;

/**
 * The activity that shows a tactile compass.
 * 
 */
public class CompassActivity extends Activity {
	/** Listens to the sensors of the app. */
	private RotationListener angleListener;
	/** The layout that holds the animated compass arrow. */
	private RotatorImage compassLayout;
	/** Shows the angle difference between our phone and the target destination. */
	private TextView descTextView;
	/**
	 * Location manager. Its only task is to update the angleListener, in order
	 * to keep the angle change workflow going.
	 */
	private LocationManager locManager;
	/** The compass view, which owns the vibrator thread. */
	private CompassImageView civ;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires a "prev_intent" extra whose extras hold a BPOI under "destination". Without
		// them this throws NullPointerException.
		Intent prev = (Intent) getIntent().getParcelableExtra("prev_intent");
		BPOI destinationPOI = (BPOI) prev.getExtras().getSerializable(
				"destination");

		// creating a new location from the given place

		Location destLocation = new Location("dest");
		destLocation.setLatitude(destinationPOI.getLat());
		destLocation.setLongitude(destinationPOI.getLon());

		setContentView(R.layout.hmtk_tactile_compass_layout);

		// connecting the used controls with the controls in the xml
		compassLayout = (RotatorImage) findViewById(R.id.tactileCompass);
		descTextView = (TextView) findViewById(R.id.descText);

		// initializing the parameters for the angleListener
		angleListener = new RotationListener(destLocation, compassLayout, this,
				descTextView);

		// civ and compassLayout are the same view, so the tactileCompass view must be a
		// CompassImageView or this cast throws.
		civ = (CompassImageView) compassLayout;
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

		// create the thread handling the vibrations
		if (civ.vibratorThread == null) {
			// A new thread is created only when none exists. onPause clears the field, so every
			// resume starts a fresh thread.
			civ.createVibratorThread();
		}

		// trying to retrieve a location value in order to start with usable
		// values
		Location currLoc = locManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (currLoc != null) {
			// The last known fix is forwarded only when it is at most 30 s old.
			if (System.currentTimeMillis() - currLoc.getTime() <= 30000) {
				angleListener.onLocationChanged(currLoc);
			}
		}
	}

	/** Remove the listeners from the location manager and the orientation mgr. */
	@Override
	protected void onPause() {
		super.onPause();
		// disable listening to the orientation updates
		angleListener.disableOrientation();
		// stop looking for location updates
		locManager.removeUpdates(angleListener);

		// stopping the thread
		try {
			// Clear the flag, interrupt to wake a waiting thread, then join on the UI thread until
			// it exits. Nulling the field lets onResume create a new thread.
			if (civ.vibratorThread != null) {
				civ.vibratorThread.isRunning = false;
				civ.vibratorThread.interrupt();
				civ.vibratorThread.join();
				civ.vibratorThread = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/** Stops the vibrator thread when the activity is stopped. */
	@Override
	protected void onStop() {
		super.onStop();

		// stopping the thread
		try {
			// After onPause the field is already null, so this is normally a no-op.
			if (civ.vibratorThread != null) {
				civ.vibratorThread.isRunning = false;
				civ.vibratorThread.interrupt();
				civ.vibratorThread.join();
				civ.vibratorThread = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
