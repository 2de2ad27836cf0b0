/*
 * Shows a map tab and a POI list tab and starts a background load of the POIs for the list. Before
 * building the tabs, it clears any leftover sticky route or navigator broadcast. While the screen
 * is visible, a distance listener receives position updates: onStart creates and registers it, and
 * onStop removes that same instance.
 */
package de.belsanex.g4b;

import android.app.TabActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.listener.POIDistanceListener;
import de.belsanex.g4b.threads.HTTPManagerThread;
import de.belsanex.g4b.threads.JSONProcessorFacade;

/**
 * Activity for displaying the map and the list of POIs
 * 
 */
public class TabHostPoiList extends TabActivity implements IActionBar {
	private static final String TAG = TabHostPoiList.class.getSimpleName();

	private LocationManager locationManager;

	/** Broadcasts each new position to the list, which updates the distances. */
	private POIDistanceListener poiDistanceListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host_for_pois);
		
		IntentFilter f = new IntentFilter("de.belsanex.g4b.new_route");
        f.addAction("de.belsanex.g4b.navigator");
		// A null receiver registers nothing; the call only returns the current sticky intent
		// matching either action. Removing it keeps an old route or navigator signal from reaching
		// the tabs created below.
		Intent i = registerReceiver(null, f);
		// removing sticky broadcast of new routes
        if(i != null)
            removeStickyBroadcast(i);
		
		final TabHost mTabHost = getTabHost();

		// Tabs for map and list
		final Intent mapActivityIntent = new Intent(this, TourGuideOSMActivity.class);
		final Intent listActivityIntent = new Intent(this, ListPOIActivity.class);
		
		mTabHost.addTab(mTabHost.newTabSpec("tabPOIMap").setIndicator(
				buildIndicator("Map with POIs")).setContent(mapActivityIntent));
		mTabHost.addTab(mTabHost.newTabSpec("tabPOIList").setIndicator(
				buildIndicator("List of POIs")).setContent(listActivityIntent));
		
		// The list tab is index 1 because the map tab was added first, so the list shows on
		// opening.
		mTabHost.setCurrentTab(1);
		
		Log.i(TAG, "Loading POIs");
		HTTPManagerThread loaderThreadForPOIList = 
			JSONProcessorFacade.createJSONProcessor(this, JSONProcessorFacade.POIS_FOR_LIST, true);        	
        loaderThreadForPOIList.execute();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Default Criteria set no requirements, and true limits the choice to enabled providers.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        // A new listener is built on every start, so each start/stop cycle pairs one registration
        // with one removal.
        poiDistanceListener = new POIDistanceListener(this, locationManager, provider);
        locationManager.requestLocationUpdates(provider, Config.POI_LIST_UPDATE_TIME,
        		Config.POI_LIST_UPDATE_DISTANCE, poiDistanceListener);
    }

	@Override
	protected void onStop() {
		// Removes the instance created in the latest onStart, so no updates arrive while the
		// screen is hidden.
		locationManager.removeUpdates(poiDistanceListener);
		super.onStop();
	}

	/**
	 * Build the Label and the Icon for a specific Tab in the TabHost
	 */
	private View buildIndicator(String text) {

		View view = getLayoutInflater().inflate(R.layout.tab_layout, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.tabIcon);

		// These labels must match the strings passed to buildIndicator above; any other text
		// returns the layout without an icon or content description.
		if (text.equals("Map with POIs")) {
			imageView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.map_icon_tab));
			view.setContentDescription(getString(R.string.map_with_pois));
		} else if (text.equals("List of POIs")) {
			imageView.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.list_icon_tab));
			view.setContentDescription(getString(R.string.list_of_pois));
		}
		return view;
	}

	@Override
	public void onFirstActionClick(View view) {
		// Opens the activity's search request.
		onSearchRequested();
	}

	@Override
	public void onSecondActionClick(View view) {
		// TODO: needs to be implemented
	}

	@Override
	public void onThirdActionClick(View view) {
		// TODO: needs to be implemented
	}

}
