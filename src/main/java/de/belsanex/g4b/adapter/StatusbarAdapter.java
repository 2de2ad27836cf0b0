/*
 * Posts and clears one status bar notification through static state only. setStatusbarMessage
 * stores every argument in static fields, looks up the NotificationManager and then calls
 * createStatusMessage, which reads those fields, so that order is required. Each message uses the
 * same fixed id, so a new one replaces the previous one. clearStatusMessage cancels only once
 * something has been posted; isActive is never reset to false, so later calls still cancel.
 */
package de.belsanex.g4b.adapter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.pojo.POI;

/**
 * An Adapter to create the Statusbar
 */
public class StatusbarAdapter {

	private static Context context;
	private static String notificationTitel;
	private static int drawable;
	private static String eventInfoTitel;
	private static String eventDescription;
	private static Intent intentToStartAtClick;
	private static NotificationManager notificationManager;
	private static POI poi;
	private static boolean isActive = false;

	public static void setStatusbarMessage(Context context, String notificationTitel, int drawable, String eventInfoTitel, String eventDescription, Intent intentToStartAtClick, POI poi) {
		StatusbarAdapter.context = context;
		StatusbarAdapter.notificationTitel = notificationTitel;
		StatusbarAdapter.drawable = drawable;
		StatusbarAdapter.eventInfoTitel = eventInfoTitel;
		StatusbarAdapter.eventDescription = eventDescription;
		StatusbarAdapter.intentToStartAtClick = intentToStartAtClick;
		StatusbarAdapter.poi = poi;
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		createStatusMessage();
	}

	private static void createStatusMessage() {
		Notification notification = new Notification(drawable, notificationTitel, System.currentTimeMillis());
		// The POI is added to the caller's Intent object itself, so that object keeps the extra
		// afterwards.
		intentToStartAtClick.putExtra(Config.STATUSBAR_POI, poi);
		// An existing PendingIntent for an intent that differs only in extras takes the new extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,	intentToStartAtClick, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, eventInfoTitel, eventDescription, pendingIntent);
		notificationManager.notify(Config.STATUSBAR_ID, notification);
		isActive = true;
	}

	public static void clearStatusMessage() {
		// Before the first message notificationManager is still null, and this flag keeps cancel
		// from being called on it.
		if (isActive) {
			notificationManager.cancel(Config.STATUSBAR_ID);
		}
	}
}
