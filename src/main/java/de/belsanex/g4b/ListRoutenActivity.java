/*
 * Shows the list of routes below an inflated action-bar header. onCreate builds an empty adapter,
 * or takes one handed on from an earlier instance, and styles the list. onStart starts a route
 * fetch through JSONProcessorFacade only while that adapter is empty, passing this activity to it,
 * and onStop cancels the fetch. addRoute puts single routes into the adapter, and a tap on any row
 * except the header passes the row view to ActivityUtilities.processRoute.
 */
package de.belsanex.g4b;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.belsanex.g4b.adapter.ListeRouteAdapter;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.threads.HTTPManagerThread;
import de.belsanex.g4b.threads.JSONProcessorFacade;
import de.belsanex.g4b.util.ActivityUtilities;

import java.util.ArrayList;

/**
 * This class displays all routes.
 */
public class ListRoutenActivity extends ListActivity implements IActionBar { 

	private ListeRouteAdapter listeRouteAdapter;

	/**
	 * The inflater is used to create new layouts
	 * */
	private LayoutInflater inflater;
	
	private static final String TAG = ListRoutenActivity.class.getSimpleName();
	private HTTPManagerThread managerThread;
	/**
	 * Whatever an earlier instance of this activity retained across a configuration change, or
	 * null.
	 */
	Object data;
	
	
	
	/**
	 * Appends one route to the adapter that backs the visible list.
	 */
	public void addRoute(Route r){
		listeRouteAdapter.add(r);		
	}	

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		data = getLastNonConfigurationInstance();
				
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ListView lv = getListView();	
		
		ViewGroup routeListHeader = (ViewGroup)inflater.inflate(R.layout.actionbar_routelist, lv, false);
		
		// The header is added before setListAdapter and takes position 0, which onListItemClick
		// skips.
		lv.addHeaderView(routeListHeader,null,true);
		
			
		listeRouteAdapter = new ListeRouteAdapter(this, R.layout.row_route, new ArrayList<Route>(), inflater);

		// A retained adapter replaces the fresh empty one, so its routes stay shown and onStart
		// finds it non-empty and does not fetch again.
		if(data != null){
			listeRouteAdapter = (ListeRouteAdapter) data;
		}

		
		setListAdapter(listeRouteAdapter);
        	
		lv.setSelector(R.drawable.route_item_selector);
	    lv.setBackgroundResource(R.drawable.row_background_route);
		lv.setDivider(getResources().getDrawable(R.drawable.divider));	                    
        lv.setFadingEdgeLength(0);
        lv.setCacheColorHint(getResources().getColor(R.color.list_blue));
        lv.setScrollingCacheEnabled(false);
        
	}


	@Override
	protected void onStart() {
		super.onStart();
		/*
		 * Startet den HTTP Request
		 */
		if(listeRouteAdapter.isEmpty()) {
			managerThread = JSONProcessorFacade.createJSONProcessor(this, JSONProcessorFacade.ROUTES_FOR_LIST, true);
			managerThread.execute(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelled at stop, not at pause, so that onStart, which restarts a cancelled fetch while
		// the list is still empty, follows it.
		if(managerThread != null)
			managerThread.cancel(true);
	}

	@Override
	public void onFirstActionClick(View view) {
		Log.d(TAG, "Search has been activated");
	}


	@Override
	public void onSecondActionClick(View view) {
	}


	@Override
	public void onThirdActionClick(View view) {
		
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    
		super.onListItemClick(l, v, position, id);
		
		// Position 0 is the header row, so only taps from position 1 upward select a route.
		if(position != 0){
		    ActivityUtilities.processRoute(ListRoutenActivity.this, v);
		}
	}
	
	
}
