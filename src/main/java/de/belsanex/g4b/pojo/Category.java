/*
 * A serializable value pairing a category name with its numeric uid, both set only by the
 * constructor.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * A category of a route or POI, with its uid from the content service.
 */
public class Category implements Serializable {
	private static final long serialVersionUID = 1730392580913546517L;

	private String name;
	private int uid;

	public Category(String name, int uid) {
		this.name = name;
		this.uid = uid;
	}
}
