/*
 * Marks points of interest on an osmdroid map using the library's focus-capable itemized overlay;
 * the constructor passes the item list, gesture listener and resource proxy straight to it.
 */
package de.belsanex.haptimap.bearing.overlay;

import android.content.Context;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class POIItemOverlay extends ItemizedOverlayWithFocus<OverlayItem> {

	public POIItemOverlay(Context ctx, List<OverlayItem> pList,
			ItemizedIconOverlay.OnItemGestureListener<OverlayItem> pOnItemGestureListener,
			ResourceProxy pResourceProxy) {
		super(pList, pOnItemGestureListener, pResourceProxy);
	}

}
