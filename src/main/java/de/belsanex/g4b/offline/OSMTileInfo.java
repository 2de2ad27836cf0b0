/*
 * An immutable value holding one tile's x, y and zoom, all fixed by the constructor.
 */
package de.belsanex.g4b.offline;

/**
 * The index of one OpenStreetMap tile: column x, row y (counted from the north edge) and zoom.
 */
public class OSMTileInfo {

	public final int x;
	public final int y;
	public final int zoom;

	public OSMTileInfo(int x, int y, int zoom) {
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}
}
