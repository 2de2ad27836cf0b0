/*
 * An immutable, serializable destination that travels between activities as an intent extra:
 * latitude, longitude and a description.
 */
package de.belsanex.haptimap.bearing.pojo;

import java.io.Serializable;

/**
 * The destination of a bearing: its position in degrees and a description.
 */
public class BPOI implements Serializable {
	private static final long serialVersionUID = 1L;
	private final double lat;
	private final double lon;
	private final String description;

	/**
	 * No range check: latitude and longitude are stored as passed.
	 */
	public BPOI(double lat, double lon, String description) {
		this.lat = lat;
		this.lon = lon;
		this.description = description;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getDescription() {
		return description;
	}
}
