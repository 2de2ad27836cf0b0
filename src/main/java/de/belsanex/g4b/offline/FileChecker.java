package de.belsanex.g4b.offline;

import java.io.File;

/**
 * Contains logic to check for stored map files.
 */
public class FileChecker {

	/**
	 * Returns the number of map tiles inside the bounding box for all zoom
	 * levels from minZoom to maxZoom.
	 */
	public static int getAmountofFiles(int minZoom, int maxZoom, BBOX boundaries) {

		int totalMapFiles = 0;

		for (int i = minZoom; i <= maxZoom; i++) {

			// Tile y grows southward, so maxLat with minLon gives the top-left tile.
			OSMTileInfo topLeft = Util.getMapTileFromCoordinates(boundaries.getMaxLat(), boundaries.getMinLon(), i);

			OSMTileInfo bottomRight = Util.getMapTileFromCoordinates(boundaries.getMinLat(), boundaries.getMaxLon(), i);

			// The +1 counts both edge tiles. For example, x from 10 to 12 gives 3 columns.
			int dx = bottomRight.x - topLeft.x + 1;
			int dy = bottomRight.y - topLeft.y + 1;

			totalMapFiles += (dx * dy);
		}

		return totalMapFiles;

	}

	/**
	 * Checks if the map is completely downloaded. This is done by checking if
	 * the maps folder contains same amount of files as calculated by
	 * getAmountofFiles()
	 */
	public static boolean isMapCompletelyDownloaded(int fileAmount, File osmDroidTileFolder) {

		// Every file under the folder is counted, whatever its type, so any extra file makes the
		// counts differ.
		int count = getTotalRecursiveFileCount(osmDroidTileFolder);

		return fileAmount == count;

	}

	/**
	 * Counts all files recursive
	 */
	public static int getTotalRecursiveFileCount(File dir) {
		int count = 0;
		File[] files;
		// listFiles returns null when dir is not a readable directory, and that case counts as 0.
		if ((files = dir.listFiles()) != null) {
			for (File f : files) {
				if (f.isDirectory())
					count += getTotalRecursiveFileCount(f);
				else
					count++;
			}
		}
		return count;
	}

}
