/*
 * Holds an image's URL and description; both are set once by the constructor and only read
 * afterwards.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * An image of a route or POI, given by its URL, with a description.
 */
public class Image implements Serializable {
	private static final long serialVersionUID = -2287930127632370215L;

	private String url;
	private String description;

	public Image(String url, String description) {
		this.url = url;
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}
}
