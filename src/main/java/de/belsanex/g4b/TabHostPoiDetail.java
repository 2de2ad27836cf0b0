package de.belsanex.g4b;

import android.app.TabActivity;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import de.belsanex.g4b.button.RotationButton;
import de.belsanex.g4b.listener.RotationListener;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.util.ActivityUtilities;

/**
 * Tab screen for one POI: description, pictures, audio and video tabs, each started with the same
 * POI and the intent this screen was opened with.
 */
public class TabHostPoiDetail extends TabActivity implements IActionBar{
	
	private POI poi;
	private RotationListener rotationListener;
	private LocationManager locationManager;

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tabhost_for_a_poi);
		
		Intent homeIntent = this.getIntent();

		TabHost tabHost = getTabHost();

		// Tab for Description
		Intent intentText = new Intent(this, POIDetailDescriptionActivity.class);
		// Tab for Pictures
		Intent intentPicture = new Intent(this, POIDetailPictureActivity.class);
		// Tab for Sound
		Intent intentAudio = new Intent(this, POIDetailAudioActivity.class);
		// Tab for Video
		Intent intentVideo = new Intent(this, POIDetailVideoActivity.class);

		// to pass the last intent information (from where the activity has been
		// called) to the next activity
		intentText.putExtra("homeintent", homeIntent);
		intentPicture.putExtra("homeintent", homeIntent);
		intentAudio.putExtra("homeintent", homeIntent);
		intentVideo.putExtra("homeintent", homeIntent);

		// This is the same intent as homeIntent. Its "poi" extra is required, because the title
		// and the rotation listener both read from it.
		Intent i = getIntent();
		
		Bundle bundle = i.getExtras();
		poi = (POI)bundle.getSerializable("poi");

		// to pass the POI object to each tab
		intentText.putExtra("poi", poi);
		intentPicture.putExtra("poi", poi);
		intentAudio.putExtra("poi", poi);
		intentVideo.putExtra("poi", poi);
	
		TextView tv = (TextView)findViewById(R.id.tabhost_for_poi_actionbar_text);
		tv.setText(poi.getName());
		
		// Tag strings must match the names buildIndicator checks, or the tab gets the plain layout
		// with no icon.
		TabHost.TabSpec tabSpecText = tabHost.newTabSpec("description").setIndicator(buildIndicator("description")).setContent(intentText);
		TabHost.TabSpec tabSpecPicture = tabHost.newTabSpec("pictures").setIndicator(buildIndicator("pictures")).setContent(intentPicture);
		TabHost.TabSpec tabSpecAudio = tabHost.newTabSpec("audio").setIndicator(buildIndicator("audio")).setContent(intentAudio);
		TabHost.TabSpec tabSpecVideo = tabHost.newTabSpec("video").setIndicator(buildIndicator("video")).setContent(intentVideo);

		tabHost.setCurrentTab(0);
		tabHost.addTab(tabSpecText);
		tabHost.addTab(tabSpecPicture);
		tabHost.addTab(tabSpecAudio);
		tabHost.addTab(tabSpecVideo);

		// for the rotation of the button
        // getting Views
		RotationButton rotationButton = 
			(RotationButton)findViewById(R.id.rotationButton);
		// creating the location listener
		this.rotationListener = 
			new RotationListener(poi.getLocation(), rotationButton, this, null);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		
		this.rotationListener.enableOrientation();
		
		// Kept in a field so onPause can remove the listener from the same manager.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Passing true limits the choice to providers that are currently enabled; with none there
		// are no updates.
		String provider = locationManager.getBestProvider(criteria, true);
		// At most one update per 60,000 ms (1000*60, one minute), and only after moving at least
		// 10 meters.
		if (provider != null)
			locationManager.requestLocationUpdates(provider, 1000*60, 10, rotationListener);

		super.onResume();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		
		// Undoes both registrations made in onResume, so no orientation or location updates arrive
		// while paused.
		this.rotationListener.disableOrientation();
		this.locationManager.removeUpdates(this.rotationListener);
		
		super.onPause();
	}
	
	/**
	 * Build the Label and the Icon for a specific Tab in the TabHost
	 */
	private View buildIndicator(String text) {

		// Text that matches none of the four tab names leaves the inflated layout as is, with no
		// icon background and no content description.
		View view = getLayoutInflater().inflate(R.layout.tab_layout, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.tabIcon);

		if (text.equals("pictures")) {
			imageView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.pictures_icon_tab));
			view.setContentDescription(getString(R.string.POIDetailPictureActivity));
		}else if(text.equals("description")){
			imageView.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.description_icon_tab));
			view.setContentDescription(getString(R.string.POIDetailDescriptionActivity));
		}else if(text.equals("audio")){
			imageView.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.audio_icon_tab));
			view.setContentDescription(getString(R.string.POIDetailAudioActivity));
		}else if(text.equals("video")){
			imageView.setBackgroundDrawable(getResources().getDrawable(
			R.drawable.videos_icon_tab));
			view.setContentDescription(getString(R.string.POIDetailVideoActivity));
		}
		return view;
	}
	
	public void onFirstActionClick(View view){
		// Opens the bearing screen for the POI shown here.
		ActivityUtilities.startBearing(this, poi);
	}
	
	public void onSecondActionClick(View view){
		// TODO: needs to be implemented
	}
	
	public void onThirdActionClick(View view){
		// TODO: needs to be implemented		
	}
	
}
