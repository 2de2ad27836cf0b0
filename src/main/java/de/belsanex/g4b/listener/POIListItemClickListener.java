/*
 * Handles a tap on a point-of-interest row in the list. It first restyles the tapped row's
 * background and icon, then hands the POI stored as the row's tag, the list activity and the
 * current route id to ActivityUtilities.processPOI.
 */
package de.belsanex.g4b.listener;

import android.view.View;
import android.widget.ImageView;

import de.belsanex.g4b.ListPOIActivity;
import de.belsanex.g4b.R;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.util.ActivityUtilities;

/**
 * Defines what happens on a click on an item in the list.
 * 
 */
public class POIListItemClickListener implements View.OnClickListener {
	private final ListPOIActivity activity;
	private String routeId;
	
	/**
	 * Must be called before any click if a route should be passed along; otherwise processPOI
	 * receives null.
	 */
	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public POIListItemClickListener(ListPOIActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.row_background_poi_click));
		ImageView imageView = (ImageView) v.findViewById(R.id.listIcon);
		imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.list_icon_orange));
		// The row's tag has to hold a POI, or this cast throws.
		POI poi = (POI) v.getTag();
		ActivityUtilities.processPOI(poi, activity, routeId);
	}
}
