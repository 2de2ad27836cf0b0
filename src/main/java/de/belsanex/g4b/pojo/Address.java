/*
 * Holds four address fields and builds its display text by nesting join: the parts of each line
 * are joined with spaces, then the lines with a newline.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * A postal address. Its text is "street houseNumber" and "postalCode city" on two lines, leaving
 * out what is not filled.
 */
public class Address implements Serializable {
	private static final long serialVersionUID = 4987166017455250314L;

	private String postalCode;
	private String city;
	private String street;
	private String houseNumber;

	public Address() {
	}

	public Address(String postalCode, String city, String street, String houseNumber) {
		this.postalCode = postalCode;
		this.city = city;
		this.street = street;
		this.houseNumber = houseNumber;
	}

	@Override
	public String toString() {
		// With only city filled, the first line is empty and is left out, giving just the city
		// with no leading newline.
		return join("\n", join(" ", street, houseNumber), join(" ", postalCode, city));
	}

	/**
	 * Joins the filled parts, trimmed, with the separator. Null and blank parts are left out, so
	 * nothing filled gives "". Person and Contact build their text with it too.
	 */
	static String join(String separator, String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.trim().length() > 0) {
				if (text.length() > 0) {
					text.append(separator);
				}
				// For example, join(" ", " a ", null, "b") gives "a b".
				text.append(part.trim());
			}
		}
		return text.toString();
	}
}
