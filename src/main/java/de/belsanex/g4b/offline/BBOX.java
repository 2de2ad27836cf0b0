package de.belsanex.g4b.offline;

import android.location.Location;

/**
 * A bounding box describes the maxLatitude, maxLongitude, minLatitude and
 * minLongitude of a polygon. It defines the outer boundaries.
 */
public class BBOX {

	/**
	 * The defaults put min above max, so a box built with the no-argument constructor is inverted
	 * until real bounds are set.
	 */
	private Double	maxLat	= 0.0;
	private Double	maxLon	= 0.0;
	private Double	minLat	= Double.MAX_VALUE;
	private Double	minLon	= Double.MAX_VALUE;

	public BBOX() {

	}

	public BBOX(Double maxLat, Double maxLon, Double minLat, Double minLon) {
		this.maxLat = maxLat;
		this.maxLon = maxLon;
		this.minLat = minLat;
		this.minLon = minLon;
	}

	public void setMaxLat(Double maxLat) {
		this.maxLat = maxLat;
	}

	public Double getMaxLat() {
		return maxLat;
	}

	public void setMaxLon(Double maxLon) {
		this.maxLon = maxLon;
	}

	public Double getMaxLon() {
		return maxLon;
	}

	public void setMinLat(Double minLat) {
		this.minLat = minLat;
	}

	public Double getMinLat() {
		return minLat;
	}

	public void setMinLon(Double minLon) {
		this.minLon = minLon;
	}

	public Double getMinLon() {
		return minLon;
	}

	public String toString() {

		String maxLatAsString = new String("" + maxLat);
		String minLonAsString = new String("" + minLon);
		String maxLonAsString = new String("" + maxLon);
		String minLatAsString = new String("" + minLat);

		// Use , as decimal separator
		maxLatAsString = maxLatAsString.replace(".", ",");
		minLonAsString = minLonAsString.replace(".", ",");
		maxLonAsString = maxLonAsString.replace(".", ",");
		minLatAsString = minLatAsString.replace(".", ",");

		// Format is maxLon;maxLat;minLon;minLat; with a trailing semicolon and commas as decimal
		// separators. For example, maxLon 13.4 and maxLat 52.5 start the string as "13,4;52,5;".
		// Very large or very small values keep Double's exponent form, so the default minLat
		// prints as "1,7976931348623157E308".
		return maxLonAsString + ";" + maxLatAsString + ";" + minLonAsString + ";" + minLatAsString + ";";
	}

	/**
	 * Expands the BBOX with the wanted margin in KM
	 */
	public void expandBBOX(double kmMargin) {
		// Unboxing throws a NullPointerException if any bound was set to null. The old corners are
		// kept so the distances below are always measured from the original box.
		double oldMaxLat = maxLat;
		double oldMaxLon = maxLon;
		double oldMinLat = minLat;
		double oldMinLon = minLon;

		// Init with 0.01
		maxLat += 0.01;
		maxLon += 0.01;
		minLat -= 0.01;
		minLon -= 0.01;

		// Kilometres to metres, because distanceBetween reports metres. For example, 2 km becomes
		// 2000.
		double margin = kmMargin * 1000;
		float[] results_ul = new float[1];
		float[] results_br = new float[1];

		// Measures the upper-left corner (maxLat, minLon) and the lower-right corner (minLat,
		// maxLon) against their original positions.
		Location.distanceBetween(maxLat, minLon, oldMaxLat, oldMinLon, results_ul);
		Location.distanceBetween(minLat, maxLon, oldMinLat, oldMaxLon, results_br);

		/*
		 * Expand bbox while both the top left and the bottom right corner are
		 * closer than the margin to their former position
		 */
		while (results_ul[0] < margin && results_br[0] < margin) {

			maxLat += 0.01;
			maxLon += 0.01;
			minLat -= 0.01;
			minLon -= 0.01;

			Location.distanceBetween(maxLat, minLon, oldMaxLat, oldMinLon, results_ul);
			Location.distanceBetween(minLat, maxLon, oldMinLat, oldMaxLon, results_br);
		}

	}
}
