package de.belsanex.g4b.pojo;

import android.graphics.drawable.Drawable;

/**
 * Holds an image object and its url.
 */
public class ImageHolder {

	/**
	 * Both values are fixed at construction and have no setters.
	 */
	private final Drawable	img;
	private final String	url;

	public ImageHolder(Drawable img, String url) {
		this.img = img;
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public Drawable getImg() {
		return img;
	}

}
