/*
 * A row click listener that hands the clicked view, together with the list activity it was made
 * for, to ActivityUtilities.processRoute.
 */
package de.belsanex.g4b.listener;

import android.view.View;

import de.belsanex.g4b.ListRoutenActivity;
import de.belsanex.g4b.util.ActivityUtilities;

/**
 * Opens the route of a clicked row in the route list. The row's tag must be its Route.
 */
public class RouteListItemClickListener implements View.OnClickListener {
	/**
	 * One listener can serve every row of that activity.
	 */
	private final ListRoutenActivity activity;

	public RouteListItemClickListener(ListRoutenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ActivityUtilities.processRoute(activity, v);
	}
}
