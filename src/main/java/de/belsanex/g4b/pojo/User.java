/*
 * Holds a username and password as given to the constructor; neither can change afterwards.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

/**
 * Login data of a user. Either value may be null.
 */
public class User implements Serializable {
	private static final long serialVersionUID = -1590338853290761435L;

	private String username;
	private String password;

	public User(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
