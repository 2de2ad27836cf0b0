/*
 * Turns a list of track points into an osmdroid path overlay: a blue line of fixed width that
 * joins the points in list order.
 */
package de.belsanex.g4b.overlays;

import android.content.Context;
import android.graphics.Color;

import de.belsanex.g4b.pojo.TrackPoint;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Draws a route's track as a line through its points, in order.
 */
public class RouteOverlay extends PathOverlay {
	/** Line width in pixels. */
	private static final float LINE_WIDTH = 5;

	/**
	 * The map view is not needed: the path is projected on each draw.
	 */
	public RouteOverlay(ArrayList<TrackPoint> trackPoints, MapView mapView, Context context) {
		super(Color.BLUE, context);
		getPaint().setStrokeWidth(LINE_WIDTH);
		// An empty list adds no points, so the overlay draws nothing.
		for (TrackPoint trackPoint : trackPoints) {
			addPoint(trackPoint.getPoint());
		}
	}
}
