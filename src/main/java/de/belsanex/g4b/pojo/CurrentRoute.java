/*
 * Keeps one application-wide Route in a static field: setInstance stores it, getRoute returns it
 * or null, hasInstance tests for null and removeInstance clears it.
 */
package de.belsanex.g4b.pojo;

/**
 * Information object for a currently displayed route.
 */
public class CurrentRoute extends Route {

	private static final long	serialVersionUID	= -4992302425984215282L;

	private static Route instance = null;

	public CurrentRoute() {
		super();
	}

	public static Route getRoute() {
		return instance;
	}

	public static boolean hasInstance() {
		return instance != null;
	}
	
	public static void setInstance(Route route) {
		instance = route;
	}
	
	public static void removeInstance() {
		instance = null;
	}


}
