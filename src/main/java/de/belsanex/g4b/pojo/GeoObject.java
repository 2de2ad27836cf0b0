/*
 * Base class holding the image and medium lists of a place; subclasses reach them as protected
 * fields.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Common base of Route and POI: the images and media that belong to a place. Both lists start
 * empty, so they can be iterated and cleared before anything is set.
 */
public class GeoObject implements Serializable {
	private static final long serialVersionUID = 3405614478104530618L;

	protected ArrayList<Image> images = new ArrayList<Image>();
	protected ArrayList<Media> media = new ArrayList<Media>();

	public GeoObject() {
	}

	public ArrayList<Image> getImages() {
		// Returns the held list itself, so changes made through it change this object.
		return images;
	}

	public void setImages(ArrayList<Image> images) {
		// Stores the given list itself, not a copy.
		this.images = images;
	}

	public ArrayList<Media> getMedia() {
		return media;
	}

	public void setMedia(ArrayList<Media> media) {
		this.media = media;
	}
}
