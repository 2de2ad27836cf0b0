/*
 * Names a kind of medium, with a description and a file extension; only the name can be read back.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * The kind of a medium. Its name contains "audio" or "video", which decides the tab it is listed
 * on.
 */
public class MediaType implements Serializable {
	private static final long serialVersionUID = 6620954310785632950L;

	private String name;
	private String description;
	private String extension;

	public MediaType(String name, String description, String extension) {
		this.name = name;
		this.description = description;
		this.extension = extension;
	}

	public String getName() {
		return name;
	}
}
