package de.belsanex.g4b.pojo;

import android.location.Location;

/**
 * Stores the latest location information for rerference retrieval anywhere in
 * the application.
 */
public class CurrentLocation {

	private static final long	serialVersionUID	= -4992302425984215282L;

	/**
	 * This single static field is shared by the whole process and stays null until setLocation is
	 * called.
	 */
	private static Location location;
	
	public static Location getLocation() {
		return location;
	}

	public static void setLocation(Location location) {
		CurrentLocation.location = location;
	}

	
}
