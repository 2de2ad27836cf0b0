package de.belsanex.haptimap.bearing.listener;

import org.osmdroid.views.overlay.ItemizedIconOverlay;

/**
 * Both callbacks return false, leaving every item tap and long press unhandled.
 */
public class ItemGestureListener<OpenStreetMapViewOverlayItem> implements ItemizedIconOverlay.OnItemGestureListener<OpenStreetMapViewOverlayItem> {

	@Override
	public boolean onItemLongPress(int index, Object item) {
		return false;
	}

	@Override
	public boolean onItemSingleTapUp(int index, Object item) {

		return false;
	}

}
