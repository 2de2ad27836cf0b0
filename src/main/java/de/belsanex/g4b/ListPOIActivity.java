package de.belsanex.g4b;

import android.app.Activity;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.belsanex.g4b.adapter.ListPOIAdapter;
import de.belsanex.g4b.pojo.CurrentLocation;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.threads.POIManagerThreadWithDetails;
import de.belsanex.g4b.util.MyLocation;

import java.util.ArrayList;

/**
 * This class displays the list of POIs of the current route or POI list.
 */
public class ListPOIActivity extends ListActivity implements IActionBar, IPostExecuteCommand {

	private static final String TAG = ListPOIActivity.class.getSimpleName();
	
	private ArrayList<POI> poiList;
	
	private ListPOIAdapter adapter;
	
	private LayoutInflater inflater;
	
	/**
	 * The current route the app is in. This variable is null if there is no current route set.
	 * */
	private Route route;
	
	/**
	 * This is used to handle any search action. For example if the user wants to
	 * filter the list of all POIs.
	 * */
	private String filterString;
	
	/**
	 * BroadcastReceiver to receive broadcasts.
	 * */
	private BroadcastReceiver broadcastReceiver;
	
	boolean isRegistered = false;

	MyLocation myLocation = new MyLocation();
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView lv = getListView();
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Intent intent = getIntent();
		
		// A search intent sets a filter that both the route and POI-list broadcasts apply when
		// they rebuild the list.
		if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
			filterString = intent.getStringExtra(SearchManager.QUERY);
			View headerBar = inflater.inflate(R.layout.search_header, null);
			
			TextView textView = (TextView) headerBar.findViewById(R.id.search_header_text);
			textView.setText(getString(R.string.search_results, filterString));
			
			// not selectable: the header stands for no POI
			lv.addHeaderView(headerBar, null, false);
			
			// The query is lowercased after the header text is set, so the header shows it as
			// typed while matching compares lowercased names.
			if(filterString != null)
				filterString = filterString.toLowerCase();
			Log.d("wichtig", "ACTION_SEARCH with QUERY = " + filterString);
		}
		
		
		// The adapter starts empty and is filled by addItem or by the route and POI-list
		// broadcasts.
		adapter = new ListPOIAdapter(this, R.layout.row_poi, new ArrayList<POI>(), inflater);
		
		setListAdapter(adapter);
		
		lv.setSelector(R.drawable.poi_item_selector);
		lv.setBackgroundResource(R.drawable.row_background_poi);
		lv.setDivider(getResources().getDrawable(R.drawable.divider));
		lv.setFadingEdgeLength(0);
		lv.setScrollingCacheEnabled(false);

	}
	
	
	@Override
	protected void onStart() {
		Log.d(TAG, "POIListActivity onStart()");
		
		// This is called from both onStart and onResume; the null check in
		// registerBroadcastReceiver makes the second call a no-op.
		registerBroadcastReceiver();
		
		super.onStart();
	}
	
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return adapter;
	}
	

	public void addItem(POI poi) {
		adapter.add(poi);
		// Every added POI triggers a re-sort, so the list stays ordered as items arrive one by
		// one.
		adapter.sortPOIAdapter();
		Log.d(TAG, poi.getName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		registerBroadcastReceiver();
		
		// The location request started here is cancelled in onPause.
		myLocation.requestGoodAsNewLocation(this, locationResult);

		
	}

	@Override
	protected void onPause() {
		unregisterBroadcastReceiver();
		
		myLocation.cancel();
		
		super.onPause();
	}
	
	
	
	/**
	 * This registers the BroadcastReceiver and creates it new if necessary.
	 * */
	private void registerBroadcastReceiver() {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.i(TAG, "Broadcast received: " + intent.getAction());
					// A route broadcast rebuilds the list only when no route is set or the uid
					// differs; the same route again only updates the adapter's route id.
					if (intent.getAction().equals("de.belsanex.g4b.new_route")) {
						Route route = (Route) intent.getSerializableExtra("route");
						
						adapter.setRouteId(route.getUid());
						
						
						/* If there is not yet a route set or the new available route
						 * isn't equal to the old available route.
						 * */
						if (ListPOIActivity.this.route == null 
								|| ! ListPOIActivity.this.route.getUid().equals(route.getUid()) ) {
							
							ListPOIActivity.this.route = route;
							
							adapter.clear();

							/* Check if there is a filter string for this list.
							 * If yes then just add those POI that match the filterstring.
							 * */
							if (filterString != null) {
								for (POI poi : route.getPois()) {
									// Filtering is a substring match on the lowercased POI name. A
									// null filter adds every POI.
									if (poi.getName().toLowerCase().contains(filterString))
										adapter.add(poi);
								}
							} else {
								for (POI poi : route.getPois()) adapter.add(poi);
							}
							
							// POIs were added unsorted; the location result computes distances and
							// sorts them.
							myLocation.requestGoodAsNewLocation(ListPOIActivity.this, locationResult);
						}
					} 
					else if(intent.getAction().equals("de.belsanex.g4b.new_poi_list")) {
						/* If there is a new list of POIs broadcasted then handle
						 * the poiList as current Road and delete the possibly previously
						 * set Road-object.
						 * */
						
						route = null;
						
						// The POI list replaces any route. Since route is null, item clicks then
						// pass no route id, and the list is sorted only on the next position
						// broadcast.
						poiList = (ArrayList<POI>) intent.getSerializableExtra("poi_list");
						adapter.clear();
						
						adapter.setRouteId(null);
						
						/* Check if there is a filter string for this list.
						 * If yes then just add those POI that match the filterstring.
						 * */
						if (filterString != null) {
							for (POI poi : poiList) {
								if (poi.getName().toLowerCase().contains(filterString))
									adapter.add(poi);
							}
						} else {
							for (POI poi : poiList) adapter.add(poi);
						}

					}else if (intent.getAction().equals("de.belsanex.g4b.new_pos")) {
						// The position comes from CurrentLocation, not from the broadcast itself.
						Location location = CurrentLocation.getLocation();
						Log.d(TAG, "New Location for a POI distance calculation"
								+ location.getLatitude() + " "
								+ location.getLongitude());

						adapter.calculatePOIs(location);
						adapter.sortPOIAdapter();
					}else if(intent.getAction().equals("de.belsanex.g4b.poi_passed")) {
						//Do nothing for now...
					}
				}
			};
			
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("de.belsanex.g4b.new_route");
			intentFilter.addAction("de.belsanex.g4b.new_poi_list");
			intentFilter.addAction("de.belsanex.g4b.new_pos");
			intentFilter.addAction("de.belsanex.g4b.poi_passed");
			
			registerReceiver(broadcastReceiver, intentFilter);
		}
		
	}
	
	
	public void unregisterBroadcastReceiver() {
		Log.d(TAG , "unregisterBroadCastReceiver");
		if(broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			// This is cleared so the next register call builds and registers a fresh receiver.
			broadcastReceiver = null;
		}
		
	}


	@Override
	public void onSecondActionClick(View view) {
		
	}


	@Override
	public void onFirstActionClick(View view) {
		
	}


	@Override
	public void onThirdActionClick(View view) {
	    
	}
	
	
	


	
	
	
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		
		@Override
		public void gotLocation(Location location) {
			// Distances are computed on whichever thread delivers the location; only the sort is
			// posted to the UI thread.
			adapter.calculatePOIs(location);
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.sortPOIAdapter();
				}
			});
		}
	};
	
	
	
	
	
	public ListPOIAdapter getAdapter(){
	    return this.adapter;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row view's tag is expected to hold its POI.
		POI poi = (POI)v.getTag();
		POIManagerThreadWithDetails poiManagerThread = new POIManagerThreadWithDetails(this, getString(R.string.load_poi), true);
		// The route id is sent only while the list shows a route.
		if(route != null)
		    poiManagerThread.setRouteId(route.getUid());
		poiManagerThread.execute(poi);
	}
	
	@Override
	public void onBackPressed() {
		
		Activity parentActivity = getParent();
		
		// Inside TabHostRouteDetail the host shows its back dialogs instead of this activity
		// finishing.
		if(parentActivity != null && parentActivity.getClass().getSimpleName().equals(TabHostRouteDetail.class.getSimpleName())){
			TabHostRouteDetail tabHost = (TabHostRouteDetail)parentActivity;
			tabHost.createOnBackPressedDialogs();
		}else
			super.onBackPressed();
	}

	 
}
