/*
 * A Contact subclass that adds no fields; its constructor reorders person and address to match
 * Contact's.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * The organisation responsible for a POI. It carries the same data and text as a Contact; only
 * the constructor takes the person before the address.
 */
public class ResponsibleAuthority extends Contact implements Serializable {
	private static final long serialVersionUID = -8745126771040255103L;

	public ResponsibleAuthority() {
	}

	public ResponsibleAuthority(String name, String email, String link, String url, String phone,
			Person person, Address address) {
		// Passes address before person, the order Contact's constructor expects.
		super(name, email, link, url, phone, address, person);
	}
}
