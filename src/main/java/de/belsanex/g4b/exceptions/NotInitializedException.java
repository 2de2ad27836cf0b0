package de.belsanex.g4b.exceptions;

/**
 * This Exception will be thrown, if a method is called, before the instance is initialized.
 * 
 */
public class NotInitializedException extends Exception {

	/**
	 * Fixed serialization id; change it only when the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;
	
	
}
