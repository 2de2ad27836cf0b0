/*
 * Holds a named waypoint with its command text, an optional POI id and its coordinates as an E6
 * GeoPoint. Route overwrites the coordinates with a point snapped onto the track and sets
 * positionOnRoute, the metres along the route it sorts by. poi_id stays Integer.MIN_VALUE until
 * set.
 */
package de.belsanex.g4b.pojo;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class WayPoint implements Serializable {
	private static final long serialVersionUID = 7798399225609437210L;

	private String name;
	private String command;
	private double positionOnRoute;
	private GeoPoint geoPoint;
	
	private int poi_id = Integer.MIN_VALUE;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCommand() {
		return command;
	}
	
	public void setCommand(String command) {
		this.command = command;
	}
	
	public int getPoiId() {
		return poi_id;
	}
	
	public void setPoi_id(int poi_id) {
		this.poi_id = poi_id;
	}
	
	public GeoPoint getGeoPoint() {
		return geoPoint;
	}
	
	/**
	 * Parses decimal degrees, scales by 1E6 and truncates toward zero: "52.1234567" becomes
	 * 52123456.
	 */
	public void setGeoPoint(String lat, String lon) {
		Double latD = Double.parseDouble(lat);
		Double lonD = Double.parseDouble(lon);
		latD = latD * 1E6;
		lonD = lonD * 1E6;
		this.geoPoint = new GeoPoint(latD.intValue(), lonD.intValue());
	}
	
	public void setPositionOnRoute(double positionOnRoute) {
		this.positionOnRoute = positionOnRoute;
	}
	
	public double getPositionOnRoute() {
		return positionOnRoute;
	}
}
