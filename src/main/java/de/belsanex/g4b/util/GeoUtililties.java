package de.belsanex.g4b.util;

import android.location.Location;

/**
 * Geographic helpers for the compass screens.
 */
public class GeoUtililties {

	/**
	 * The initial bearing from start to destination in whole degrees clockwise from north, 0 to
	 * 359, the scale of the orientation sensor's azimuth. For example, due west gives 270.
	 */
	public static int calculateBearing(Location start, Location destination) {
		// bearingTo gives -180..180; adding 360 and rounding may reach 360, hence the modulo.
		return Math.round(start.bearingTo(destination) + 360) % 360;
	}
}
