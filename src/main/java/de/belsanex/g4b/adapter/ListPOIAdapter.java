/*
 * Shows POIs by name and formatted current distance, and lets the list activity reorder them.
 * calculatePOIs stores each POI's distance from a given location, then sortPOIAdapter sorts the
 * backing list with POI's compareTo and redraws. Rows show whatever distance was stored last, so a
 * sort is only current after fresh distances have been calculated. All rows share one click
 * listener, and setRouteId passes a route id on to it.
 */
package de.belsanex.g4b.adapter;

import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.belsanex.g4b.ListPOIActivity;
import de.belsanex.g4b.R;
import de.belsanex.g4b.listener.POIListItemClickListener;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;

public class ListPOIAdapter extends ArrayAdapter<POI> {
	private static final String TAG = ListPOIAdapter.class.getSimpleName();
	private final ArrayList<POI> pois;
	private final LayoutInflater inflater;
	/**
	 * Created once in the constructor and shared by every row, so a route id set through
	 * setRouteId applies to all of them.
	 */
	private POIListItemClickListener clickListener;

	public void setRouteId(String routeId) {
		if (clickListener!=null) {
			clickListener.setRouteId(routeId);
		}
	}

	public ListPOIAdapter(ListPOIActivity activity, int textViewResourceId, ArrayList<POI> pois, LayoutInflater layoutInflater) {
		super(activity, textViewResourceId, pois);
		this.pois = pois;
		this.inflater = layoutInflater;
		clickListener = new POIListItemClickListener(activity);
	
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		POI poi = pois.get(position);
		View row = inflater.inflate(R.layout.row_poi, null);
        row.setTag(poi);
        row.setOnClickListener(clickListener);

		String name = poi.getName();
		// Uses the distance stored by the most recent calculatePOIs call.
		String distance_for_list = Utilities.retrieveDistanceInAPrettyManner(poi.getCurrentDistance(), true);
		
		TextView firstLineTextView = (TextView) row.findViewById(R.id.firstLine);
		firstLineTextView.setText(name);
		TextView secondLineTextView = (TextView) row.findViewById(R.id.secondLine);
		secondLineTextView.setText(distance_for_list);

		return row;
	}
	
	public void sortPOIAdapter() {
		// Sorts the same list the ArrayAdapter holds, so notifyDataSetChanged shows the new order.
		Collections.sort(pois);
		this.notifyDataSetChanged();
	}

	public void calculatePOIs(Location currentLocation) {
		Log.d(TAG, "calculatePOIs");
		// Updates distances only; rows show them at the next redraw, for example through
		// sortPOIAdapter.
		for ( POI poi : pois) {
			poi.setCurrentDistance(currentLocation);
		}
	}

}
