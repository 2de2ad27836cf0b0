/*
 * Runs a bearing screen that turns a pointer toward a destination and ticks a sound. onCreate
 * reads the destination and wires a RotationListener to the pointer. onResume starts orientation,
 * GPS updates, the sound pool and the self-repeating ticker, and onPause stops them all again. The
 * ticker reads hasDeviation and the pointer's degree, which the rotation callback sets.
 */
package de.belsanex.haptimap.bearing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import de.belsanex.g4b.listener.IRotatorImage;
import de.belsanex.g4b.listener.RotationListener;
import de.belsanex.haptimap.bearing.pojo.BPOI;
import de.belsanex.haptimap.bearing.view.CompassArrowSoundImageView;

/**
 * Sound sibling of GeigerVibrateActivity: a pointer turns toward the destination and a tap sound
 * ticks, the faster the closer the phone points to the destination.
 */
public class GeigerSoundActivity extends Activity {
	/** Tick interval (ms) when pointing straight at the destination. */
	private static final int FASTEST_TICK = 100;
	/** Added interval (ms) per degree of deviation; 180 degrees gives 1900 ms. */
	private static final int MS_PER_DEGREE = 10;

	/** Listens to the sensors of the app. */
	private RotationListener angleListener;
	/** Only updates the angleListener with new fixes. */
	private LocationManager locManager;
	/** The pointer; its degree is the deviation from the destination. */
	private CompassArrowSoundImageView geigerPointer;
	/** Shows the angle difference between our phone and the target destination. */
	private TextView descTextView;
	/** Plays the tap; exists only while the screen runs. */
	private SoundPool soundPool;
	private int tapSoundId;
	/** Ticks start once a deviation is known; before the first fix there is none. */
	private boolean hasDeviation = false;
	private final Handler handler = new Handler();

	/** Plays a tap and comes back after the interval for the current deviation. */
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (hasDeviation) {
				soundPool.play(tapSoundId, 1, 1, 0, 0, 1);
			}
			// Reposts itself on every run, even before the first fix, so it keeps polling until
			// onPause removes it. A deviation of -45 degrees gives 550 ms to the next tap.
			handler.postDelayed(this, tickInterval(geigerPointer.degree));
		}
	};

	/**
	 * Milliseconds between two taps for a deviation in degrees (-180..180): 100 at 0, longer
	 * by 10 per degree either way.
	 */
	static int tickInterval(float deviation) {
		// Math.abs makes deviations to the left and right equal. The cast drops fractions, so 0.5
		// degrees gives 105 ms.
		return FASTEST_TICK + (int) (Math.abs(deviation) * MS_PER_DEGREE);
	}

	/** Activity initialization. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In the tab host the destination is in "prev_intent"; started by
		// ActivityUtilities.startBearing it is in this intent.
		Intent prev = (Intent) getIntent().getParcelableExtra("prev_intent");
		Intent source = prev != null ? prev : getIntent();
		// The chosen intent must carry a BPOI under "destination"; it is read here and nowhere
		// else.
		BPOI destinationPOI = (BPOI) source.getSerializableExtra("destination");

		// creating a new location from the given place
		Location destLocation = new Location("dest");
		destLocation.setLatitude(destinationPOI.getLat());
		destLocation.setLongitude(destinationPOI.getLon());

		setContentView(R.layout.hmtk_geiger_sound_layout);

		// connecting the used controls with the controls in the xml
		geigerPointer = (CompassArrowSoundImageView) findViewById(R.id.GeigerPointer);
		descTextView = (TextView) findViewById(R.id.descText);

		// the pointer is turned through this, so the ticks know when a deviation exists
		angleListener = new RotationListener(destLocation, new IRotatorImage() {
			@Override
			public void rotate(float degree) {
				// Set on the first turn and never reset, so ticks keep sounding after a pause and
				// resume.
				hasDeviation = true;
				geigerPointer.rotate(degree);
			}
		}, this, descTextView);
	}

	@Override
	protected void onResume() {
		super.onResume();

		angleListener.enableOrientation();

		// the angleListener is informed when the location of the user changes
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Asks for at least 2000 ms and 10 m between updates, which go straight to the same
		// angleListener.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000,
				10, angleListener);

		// A new pool is made on each resume, since onPause releases the old one; it allows one
		// stream at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		tapSoundId = soundPool.load(this, R.raw.tap_2, 1);
		// Posted only after soundPool exists, because the ticker may play on its first run.
		handler.post(ticker);

		// start with the last known fix, if there is one
		Location currLoc = locManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (currLoc != null) {
			// Fed through the same path as a new fix, so the pointer can turn before GPS delivers
			// one.
			angleListener.onLocationChanged(currLoc);
		}
	}

	/** Stop sound and updates. */
	@Override
	protected void onPause() {
		super.onPause();
		// Removed before the pool is released, so no queued tick reaches the released pool.
		handler.removeCallbacks(ticker);
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		// disable listening to the orientation updates
		angleListener.disableOrientation();
		// stop looking for location updates
		locManager.removeUpdates(angleListener);
	}
}
