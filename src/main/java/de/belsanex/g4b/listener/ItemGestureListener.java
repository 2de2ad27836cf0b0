/*
 * Turns a single tap on an osmdroid overlay item into a broadcast whose "poi_id" extra is the
 * tapped item's index.
 */
package de.belsanex.g4b.listener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class ItemGestureListener<Item> implements ItemizedIconOverlay.OnItemGestureListener<Item> {
	
	private final Activity activity;
	
	public ItemGestureListener(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public boolean onItemLongPress(int index, Object item){
		// Returning false leaves long presses unhandled.
		return false;
	}
	
	@Override
	public boolean onItemSingleTapUp(int index, Object item){
		Intent i = new Intent("de.belsanex.g4b.click_on_poi");
		Bundle bundle = new Bundle();
		bundle.putInt("poi_id", index);
		i.putExtras(bundle);
		this.activity.sendBroadcast(i);
		
		// Returning true marks the tap as handled.
		return true;	
	}
}
