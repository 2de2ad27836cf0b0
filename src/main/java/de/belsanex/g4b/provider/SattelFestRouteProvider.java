/*
 * Holds one Route in a process-wide single instance, so one part of the app can set it and another
 * can read it later without passing it along.
 */
package de.belsanex.g4b.provider;

import de.belsanex.g4b.pojo.Route;

public class SattelFestRouteProvider {


	//=======================================
	//           Properties
	//=======================================
	private static SattelFestRouteProvider sattelFestRouteProvider = null;
	/**
	 * Null until setRoute is called; getRoute returns whatever was set last, with no copy.
	 */
	private Route route; 

	//=======================================
	//            Constructor
	//=======================================
	private SattelFestRouteProvider()
	{
	} // end constructor

	//=======================================
	//          Akzessor Methoden
	//=======================================
	/**
	 * Singleton Methode um das SattelFestRouteProvider Objekt zu erzeugen bzw. zurueckzugeben.
	 * @return
	 * 		SattelFestRouteProvider Objekt.
	 */
	public static SattelFestRouteProvider getSattelFestProvider()
	{
		// The first call creates the instance and every later call returns it, so all callers
		// share the same route field.
		if (sattelFestRouteProvider == null)
		{
			sattelFestRouteProvider = new SattelFestRouteProvider();
		} // end if
		return sattelFestRouteProvider;
	} // end getSattelFestProvider

	/**
	 * @param route the route to set
	 */
	public void setRoute(Route route) {
		this.route = route;
	}

	/**
	 * @return the route
	 */
	public Route getRoute() {
		return route;
	}

}
