/*
 * Holds a contact person's fields and joins them with Address.join: one join builds the name line,
 * and an outer join puts the lines together.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * A contact person. Its text is "title firstname name" and then job, other, email and the
 * address, one per line, leaving out what is not filled.
 */
public class Person implements Serializable {
	private static final long serialVersionUID = -6412367958012446317L;

	private String title;
	private String firstname;
	private String name;
	private String job;
	private String other;
	private String email;
	private Address address = new Address();

	public Person() {
	}

	public Person(String title, String firstname, String name, String job, String other, String email,
			Address address) {
		this.title = title;
		this.firstname = firstname;
		this.name = name;
		this.job = job;
		this.other = other;
		this.email = email;
		this.address = address;
	}

	@Override
	public String toString() {
		// With only name and email filled, the name line holds just the name, and the text is the
		// name, a newline, then the email.
		return Address.join("\n", Address.join(" ", title, firstname, name), job, other, email,
				address == null ? null : address.toString());
	}
}
