/*
 * Points osmdroid's bitmap tile source at the app's own tile folder through a relative path.
 */
package de.belsanex.g4b.util;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * Tile source for the tiles DownloadManagerThread stored; as a BitmapTileSourceBase it never
 * downloads. Tiles lie in &lt;external&gt;/tourguide/tiles/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png.tile while
 * osmdroid's file provider looks under &lt;external&gt;/osmdroid/tiles, so the relative name climbs
 * out of that folder.
 */
public class G4bTileSource extends BitmapTileSourceBase {

	public G4bTileSource(String aName, ResourceProxy.string aResourceId, int aZoomMinLevel,
			int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding) {
		// The tile size and filename ending come from the caller; this class only changes where
		// tiles are looked up.
		super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding);
		// The file system resolves "..", only through folders that exist.
		TILE_PATH_BASE.mkdirs();
	}

	/** Relative to &lt;external&gt;/osmdroid/tiles. */
	@Override
	public String pathBase() {
		// From <external>/osmdroid/tiles, the first ".." reaches osmdroid and the second reaches
		// <external>.
		return "../../tourguide/tiles";
	}
}
