/*
 * Describes one medium of a POI by name, description, URL and type. It also keeps a back reference
 * to its POI and a flag for whether it is playing.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * An audio or video file of a POI, given by its URL.
 */
public class Media implements Serializable {
	private static final long serialVersionUID = -3859114862250186021L;

	private String name;
	private String description;
	private String mediaURL;
	private MediaType mediaType;
	/**
	 * Set through setParent rather than the constructor, so it is null until then.
	 */
	private POI parent;

	/**
	 * Whether this medium is the one being played; false until setPlaying(true).
	 */
	private boolean playing = false;

	public Media(String name, String description, String mediaURL, MediaType mediaType) {
		this.name = name;
		this.description = description;
		this.mediaURL = mediaURL;
		this.mediaType = mediaType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public void setParent(POI parent) {
		this.parent = parent;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		// Only stores the flag; nothing here starts or stops playback.
		this.playing = playing;
	}
}
