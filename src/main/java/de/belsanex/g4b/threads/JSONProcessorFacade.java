/*
 * Maps a request type constant to a new HTTPManagerThread subclass, built with the calling
 * activity, a localized progress message and the showProgress flag. The caller then runs the
 * returned task itself.
 */
package de.belsanex.g4b.threads;

import android.app.Activity;

import de.belsanex.g4b.R;

public class JSONProcessorFacade {

	public final static int ROUTES_FOR_LIST = 0;
	public final static int POIS_FOR_LIST = 1;
	public final static int DOWNLOAD_ROUTE = 2;
	/**
	 * DOWNLOAD_ROUTE, ROUTES_FROM_SD_CARD and POIS_FROM_SD_CARD have no case below, so for them
	 * createJSONProcessor returns null and the caller must check for it.
	 */
	public final static int ROUTES_FROM_SD_CARD = 4;
	public final static int ROUTES_WITH_DETAILS = 5;
	public final static int POIS_WITH_DETAILS = 6;
	public final static int POIS_FROM_SD_CARD = 7;

	public JSONProcessorFacade() {
	}

	public static HTTPManagerThread createJSONProcessor(Activity callingActivity, int type, boolean showProgress) {
		HTTPManagerThread jsp = null;

		switch (type) {
		case ROUTES_FOR_LIST:
			jsp = new RouteManagerThreadForList(callingActivity, callingActivity.getString(R.string.load_routes), showProgress);
			break;
		case POIS_FOR_LIST:
			jsp = new POIManagerThreadForList(callingActivity, callingActivity.getString(R.string.load_pois), showProgress);
			break;
		case ROUTES_WITH_DETAILS:
			jsp = new RouteManagerThreadWithDetails(callingActivity, callingActivity.getString(R.string.load_route), showProgress);
			break;
		case POIS_WITH_DETAILS:
			jsp = new POIManagerThreadWithDetails(callingActivity, callingActivity.getString(R.string.load_poi), showProgress);
			break;
		}
		return jsp;
	}

}
