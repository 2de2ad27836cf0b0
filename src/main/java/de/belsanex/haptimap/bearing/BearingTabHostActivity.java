package de.belsanex.haptimap.bearing;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * TabHost containing the vibration, sound, compass and map bearing activities.
 * 
 */
public class BearingTabHostActivity extends TabActivity implements
		LocationListener {
	/**
	 * Location manager which is initialized to get GPS updates while the
	 * destination direction is shown in a tactile manner.
	 */
	private LocationManager locManager;

	/** Called, when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hmtk_tabhost);

		// Set TabHost and TabSpec
		final TabHost mTabHost = getTabHost();

		// creating different intents
		final Intent geigerVibrateActivityIntent = new Intent(this,
				GeigerVibrateActivity.class);
		// Every tab receives the launching intent under "prev_intent". The child activities read a
		// serializable BPOI under "destination" from it, so the launching intent must carry that
		// extra.
		geigerVibrateActivityIntent.putExtra("prev_intent", getIntent());
		final Intent geigerSoundActivityIntent = new Intent(this,
				GeigerSoundActivity.class);
		geigerSoundActivityIntent.putExtra("prev_intent", getIntent());
		final Intent compassActivityIntent = new Intent(this,
				CompassActivity.class);
		compassActivityIntent.putExtra("prev_intent", getIntent());
		final Intent osmActivityIntent = new Intent(this, OSMActivity.class);
		osmActivityIntent.putExtra("prev_intent", getIntent());

		// adding tabs with intents and layout
		mTabHost.addTab(mTabHost
				.newTabSpec(getString(R.string.hmtk_tabhost_tap_vibration))
				.setIndicator(
						getString(R.string.hmtk_tabhost_vibration),
						getResources().getDrawable(R.drawable.bearing_vibrate))
				.setContent(geigerVibrateActivityIntent));
		mTabHost.addTab(mTabHost
				.newTabSpec(getString(R.string.hmtk_tabhost_sound))
				.setIndicator(getString(R.string.hmtk_tabhost_sound),
						getResources().getDrawable(R.drawable.bearing_sound))
				.setContent(geigerSoundActivityIntent));
		mTabHost.addTab(mTabHost
				.newTabSpec(getString(R.string.hmtk_tabhost_tap_compass))
				.setIndicator(getString(R.string.hmtk_tabhost_compass),
						getResources().getDrawable(R.drawable.bearing_compass))
				.setContent(compassActivityIntent));
		mTabHost.addTab(mTabHost
				.newTabSpec(getString(R.string.hmtk_tabhost_tap_map))
				.setIndicator(getString(R.string.hmtk_tabhost_map),
						getResources().getDrawable(R.drawable.bearing_map))
				.setContent(osmActivityIntent));

		// activate first tab
		mTabHost.setCurrentTab(0);

		// frequent gps updates to immediately recognize, if the user has
		// reached the destination
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// requesting updates
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000,
				10, this);
	}

	/**
	 * Updates requested in onCreate are removed here, and requested again in onRestart, so the GPS
	 * listener runs while the screen is started.
	 */
	@Override
	protected void onStop() {
		// removing updates
		locManager.removeUpdates(this);
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000,
				10, this);
	}

	// nothing to do on location changes
	@Override
	public void onLocationChanged(Location arg0) {
	}

	// not interested in provider changes
	@Override
	public void onProviderDisabled(String arg0) {
	}

	// not interested in provider changes
	@Override
	public void onProviderEnabled(String arg0) {
	}

	// not interested in status changes
	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

}
