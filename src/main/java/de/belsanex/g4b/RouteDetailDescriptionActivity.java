/*
 * Shows route details in an expandable list that stays empty until a broadcast with action
 * de.belsanex.g4b.new_route arrives. The receiver then builds a RouteExandableListAdapter from the
 * broadcast's "route" extra and installs it. The receiver is registered in onCreate and onResume
 * and unregistered in onPause. The null check keeps it registered at most once at a time. Back
 * presses go to the parent TabHostRouteDetail, which shows its dialogs.
 */
package de.belsanex.g4b;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import de.belsanex.g4b.adapter.RouteExandableListAdapter;
import de.belsanex.g4b.pojo.Route;

public class RouteDetailDescriptionActivity extends ExpandableListActivity {

	private static final String TAG = RouteDetailDescriptionActivity.class.getSimpleName();
	/**
	 * Non-null exactly while registered. onPause unregisters it and clears the field, so the next
	 * registration builds a new receiver.
	 */
	private BroadcastReceiver broadcastReceiver;
	ExpandableListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		
	    // onResume follows right after onCreate and calls this again; the null check in
	    // registerBroadCastReceiver stops that second call from registering a second receiver.
	    registerBroadCastReceiver();
		
	    final ExpandableListView expandableListView = getExpandableListView();
	    expandableListView.setBackgroundResource(R.drawable.row_background_route);
	    expandableListView.setSelector(R.drawable.route_item_selector);
	    expandableListView.setDivider(getResources().getDrawable(R.drawable.divider));
	    expandableListView.setFadingEdgeLength(0);
	    expandableListView.setScrollingCacheEnabled(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");

		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	@Override
	public void onBackPressed() {

		// Back does something only when the hosting activity is a TabHostRouteDetail, and then
		// only its dialogs appear. super is not called, so this activity is never finished here.
		final Activity parent = getParent();

		// The simple-name comparison is what guards the cast on the next line.
		if (parent.getClass().getSimpleName().equals(TabHostRouteDetail.class.getSimpleName())) {
			TabHostRouteDetail host = (TabHostRouteDetail) parent;
			host.createOnBackPressedDialogs();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerBroadCastReceiver();
	}

	private void registerBroadCastReceiver() {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {

		        public void onReceive(Context context, Intent intent) {
		      	  Log.i(TAG, "Broadcast received");
		      	  
		      	  	final Route route = (Route) intent.getSerializableExtra("route");
		      	  	// Each broadcast replaces the adapter, so the list always shows the most
		      	  	// recently received route.
		      	  	adapter = new RouteExandableListAdapter(RouteDetailDescriptionActivity.this, route);
		      	  	
	      	  	final ExpandableListView expandableListView = getExpandableListView();
	      	  	expandableListView.setScrollingCacheEnabled(false);
		    	setListAdapter(adapter);
		      	  
		        }

		     };
		     final IntentFilter intentFilter = new IntentFilter();
		     intentFilter.addAction("de.belsanex.g4b.new_route");
		     registerReceiver(broadcastReceiver, intentFilter);
		}
	}
}
