package de.belsanex.g4b.offline;

/**
 * Holds some util methods for the outdoor mode.
 */
public class Util {

	/**
	 * Returns the osmTile tile coordinates for a given latitude and longitude
	 * combination at a certain zoom factor.
	 */
	public static OSMTileInfo getMapTileFromCoordinates(double aLat, double aLon, int pZoom) {

		// Each axis has 2^zoom tiles. For example, lon 0 at zoom 1 gives (180 / 360) * 2 = 1.
		int xtile = (int) Math.floor((aLon + 180) / 360 * (1 << pZoom));
		// y counts from the north edge, so lat 0 at zoom 1 gives y = 1.
		int ytile = (int) Math
				.floor((1 - Math.log(Math.tan(Math.PI * aLat / 180) + 1 / Math.cos(Math.PI * aLat / 180)) / Math.PI) / 2
						* (1 << pZoom));

		return new OSMTileInfo(xtile, ytile, pZoom);
	}

}
