/*
 * Holds a POI's contact fields and joins them into one text, placing the person's and the
 * address's own multi-line text among them.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * Contact data of a POI. The POI description tab shows its text: name, person, address, phone,
 * email, link and url, one per line, leaving out what is not filled. Nothing filled gives "", and
 * the tab then hides the group.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 2217512035484310794L;

	private String name;
	private String email;
	private String link;
	private String url;
	private String phone;
	/**
	 * The no-argument constructor keeps these empty objects, whose text is "" and so drops out of
	 * toString.
	 */
	private Address address = new Address();
	private Person person = new Person();

	public Contact() {
	}

	public Contact(String name, String email, String link, String url, String phone, Address address,
			Person person) {
		this.name = name;
		this.email = email;
		this.link = link;
		this.url = url;
		this.phone = phone;
		this.address = address;
		this.person = person;
	}

	@Override
	public String toString() {
		// The constructor may set person or address to null; a null one is passed as null and
		// skipped like a blank field.
		return Address.join("\n", name, person == null ? null : person.toString(),
				address == null ? null : address.toString(), phone, email, link, url);
	}
}
