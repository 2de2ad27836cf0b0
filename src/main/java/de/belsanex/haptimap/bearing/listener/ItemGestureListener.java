/*
 * Handles map item gestures by ignoring them: both callbacks return false, so neither gesture is
 * consumed.
 */
package de.belsanex.haptimap.bearing.listener;

import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class ItemGestureListener<Item> implements ItemizedIconOverlay.OnItemGestureListener<Item> {

	@Override
	public boolean onItemLongPress(int index, Object item) {
		return false;
	}

	@Override
	public boolean onItemSingleTapUp(int index, Object item) {

		return false;
	}

}
