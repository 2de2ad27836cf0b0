/*
 * Builds the rows of the route list, each showing the route's name and its length in km. A route
 * that the offline cache reports as downloaded gets a blue icon. Every row is tagged with its
 * Route, gets its own click listener and is registered for the activity's context menu. The cache
 * is a singleton that may not be initialized yet; in that case the row keeps the layout's default
 * icon and the problem is only logged.
 */
package de.belsanex.g4b.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.belsanex.g4b.ListRoutenActivity;
import de.belsanex.g4b.R;
import de.belsanex.g4b.exceptions.NotInitializedException;
import de.belsanex.g4b.listener.RouteListItemClickListener;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.util.OfflineCache;

import java.util.List;

public class ListeRouteAdapter extends ArrayAdapter<Route> {
	protected static final String TAG = ListeRouteAdapter.class.getSimpleName();
	private final List<Route> routes;
	private final ListRoutenActivity activity;
	private LayoutInflater inflater;

	public ListeRouteAdapter(ListRoutenActivity activity, int textViewResourceId, List<Route> routes, LayoutInflater layoutInflater) {
		super(activity, textViewResourceId, routes);
		this.activity = activity;
		this.routes = routes;
		this.inflater = layoutInflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = inflater.inflate(R.layout.row_route, null);
        row.setTag(routes.get(position));
        row.setOnClickListener(new RouteListItemClickListener(activity));
        // Registering each row lets a long press on it open the activity's context menu.
        activity.registerForContextMenu(row);
		Route r = getItem(position);
		String name = r.getName();
		try {
			// Looks up the route by uid; a NotInitializedException leaves the default icon in
			// place.
			if (OfflineCache.getInstance().isRouteDownloaded(r.getUid())) {
				Log.d(TAG,"route with id "+r.getUid()+" is offline cached");
				ImageView imageView = (ImageView) row.findViewById(R.id.listIcon);
				imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.list_icon_route_blue));
			}
		} catch (NotInitializedException e) {
			Log.e(TAG,"Cache is not initilized");
		}
		TextView firstLineTextView = (TextView) row.findViewById(R.id.firstLine);
		firstLineTextView.setText(name);
		TextView secondLineTextView = (TextView) row.findViewById(R.id.secondLine);
		// The length is a string whose dot becomes a comma as the decimal separator, so "12.5" is
		// shown as "12,5 km".
		secondLineTextView.setText(r.getLength().replace('.', ',') + " km");

		return row;
	}
}
