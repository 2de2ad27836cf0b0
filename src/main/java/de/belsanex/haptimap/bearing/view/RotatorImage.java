package de.belsanex.haptimap.bearing.view;

import de.belsanex.g4b.listener.IRotatorImage;

/**
 * A simple interface that exposes the rotate function.
 * Classes implementing this interface can be rotated to show 
 * where the user targeted poi is located relative to north.
 *
 */
public interface RotatorImage extends IRotatorImage {

	/**
	 * degree is in degrees and is handed to Canvas.rotate by the views.
	 */
	public void rotate(float degree);
}
