/*
 * Models a single point of interest: a position in degrees, texts, links, opening hours,
 * categories, attributes, and contact, authority and address objects, plus an optional owning
 * route and waypoint. Equality and hashing rest on uid alone. compareTo orders by the distance
 * field, which setCurrentDistance fills from a device location, so a list of POIs can be sorted
 * nearest first after each location update. The hasDetails flag marks a POI whose full data is
 * loaded so it need not be fetched again.
 */
package de.belsanex.g4b.pojo;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * Implements a single point of interest (PoI).
 */
public class POI extends GeoObject implements Serializable, Comparable<POI> {

	private static final long	serialVersionUID	= -5469701303794183559L;

	private String				description;
	/**
	 * Latitude and longitude in degrees; getGeoPoint and getLocation build a new object from them
	 * on every call, so changes made through setLat or setLon show up in later calls.
	 */
	private double				lat;
	private double				lon;
	private String				name;
	private String				longDescription;
	/**
	 * Distance in meters to the last location given to setCurrentDistance; it stays 0 until then,
	 * and setDistance can overwrite it directly.
	 */
	private float				distance;

	private WayPoint			wayPoint;

	/**
	 * Arraylist der Attribute/ Kategorien zu diesem PoI
	 */
	private ArrayList<Category>	categories			= new ArrayList<Category>();

	private String				icon;

	/**
	 * Id des PoI
	 */
	private int					uid;

	private String				openingHours;

	/**
	 * linkDescription is also what setLink and getLink read and write, so both pairs of accessors
	 * share this one field, while the URL is held apart in linkurl.
	 */
	private String				linkDescription;
	private String				linkurl;

	/**
	 * Kontakt-Objekt, das weitere Informationen zum Kontakt enthält (Email,
	 * Telefon, Ansprechpartner)
	 */
	private Contact				contact				= new Contact();
	/**
	 * ResponsibleAuthority-Objekt, das die Organisation, welche für den PoI
	 * verantwortlich ist, enthält.
	 */
	private ResponsibleAuthority	responsibleAuthority	= new ResponsibleAuthority();
	/**
	 * Address-Objekt, das Adressinformationen zum PoI enthält
	 */
	private Address				address				= new Address();

	/**
	 * ArrayList mit den Attributen für einen PoI
	 */
	private ArrayList<String>	attributes;

	private String				choice;
	/**
	 * Owning route; only the first constructor and setParent set it, so a POI built with the
	 * second constructor has a null parent until setParent is called.
	 */
	private Route				parent;

	/**
	 * This variable monitors if an PoI has already all information and doesn't
	 * need to get queried again
	 */
	private boolean				hasDetails			= false;

	/**
	 * Sets the parent route but leaves longDescription and media unassigned; the passed categories
	 * list replaces the empty default, so a null argument leaves categories null.
	 */
	public POI(String name, String description, double lat, double lon, ArrayList<Image> images,
			ArrayList<Category> categories, String icon, int uid, Route parent) {
		this.name = name;
		this.description = description;
		this.lat = lat;
		this.lon = lon;
		this.images = images;
		this.icon = icon;
		this.categories = categories;
		this.uid = uid;
		this.parent = parent;

	}

	/**
	 * Constructor, Parameter so wählen, wie sie im PoI-Objekt vorkommen sollen.
	 * 
	 */
	public POI(String name, String description, double lat, double lon, ArrayList<Image> images,
			ArrayList<Category> categories, String icon, int uid, String longDescription, ArrayList<Media> media) {
		// Sets longDescription and media but no parent.
		this.name = name;
		this.description = description;
		this.lat = lat;
		this.lon = lon;
		this.uid = uid;
		this.longDescription = longDescription;
		this.images = images;
		this.icon = icon;
		this.categories = categories;
		this.media = media;

	}

	public String getLinkDescription() {
		return linkDescription;
	}

	public void setLinkDescription(String linkDescription) {
		this.linkDescription = linkDescription;
	}

	public String getChoice() {
		return choice;
	}

	public void setChoice(String choice) {
		this.choice = choice;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public ResponsibleAuthority getResponsibleAuthority() {
		return responsibleAuthority;
	}

	public void setResponsibleAuthority(ResponsibleAuthority responsibleAuthority) {
		this.responsibleAuthority = responsibleAuthority;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public ArrayList<String> getAttributes() {
		return attributes;
	}

	/**
	 * The attributes one per line, or "" while there are none.
	 */
	public String getAttributesAsString() {
		// Both a null and an empty attribute list give an empty string; ["wifi", "toilets"] gives
		// the two words on separate lines.
		String ret = "";
		if (attributes != null) {
			ret = TextUtils.join("\n", attributes);
		}
		return ret;
	}

	public void setAttributes(ArrayList<String> attributes) {
		this.attributes = attributes;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(lat, lon);
	}

	@Override
	public String toString() {
		return "  POI Name : " + this.name + "  Latitude : " + this.lat + "  Longitude : " + this.lon;

	}

	public Location getLocation() {
		// The POI name serves as the Location provider string; a new Location is built on each
		// call, so callers may change it without touching the POI.
		Location loc = new Location(name);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	public float getCurrentDistance() {
		return distance;
	}

	public void setCurrentDistance(Location myLocation) {

		// With a null location the old distance is kept and only logged, so sorting then uses the
		// last known value.
		if (myLocation != null) {
			Log.d("POI", "setCurrentDistance:" + myLocation.distanceTo(getLocation()));
			this.distance = myLocation.distanceTo(getLocation());
		} else {
			Log.d("POI", "setCurrentDistance=null, old = " + this.distance);
		}

	}

	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public String getDescription() {
		return description;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public int getUid() {
		return uid;
	}

	public void setParent(Route parent) {
		this.parent = parent;
	}

	public Route getParent() {
		return parent;
	}

	/**
	 * Only uid decides equality, so two POIs with the same uid are equal even if their name or
	 * position differ; the hash code follows it.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isSame = false;

		if (obj instanceof POI) {
			POI poi = (POI) obj;
			if (this.getUid() == poi.getUid())
				isSame = true;
		}
		return isSame;
	}

	@Override
	public int hashCode() {
		return getUid();
	}

	public void setOpeningHours(String openingHours) {
		this.openingHours = openingHours;
	}

	public String getOpeningHours() {
		return openingHours;
	}

	@Override
	public int compareTo(POI another) {

		// Sorts by ascending distance: if this POI is 120 m away and another is 80 m, this returns
		// 1 and this one comes after. Two POIs at the same distance compare as 0 even when their
		// uids differ, so equal order does not imply equals.
		if (another.getCurrentDistance() < this.getCurrentDistance()) {
			return 1;
		} else if (another.getCurrentDistance() > this.getCurrentDistance()) {
			return -1;
		} else {
			return 0;
		}

	}

	/**
	 * Writes linkDescription, the same field as setLinkDescription, not linkurl.
	 */
	public void setLink(String link) {
		this.linkDescription = link;
	}

	public String getLink() {
		return linkDescription;
	}

	public void setLinkurl(String linkurl) {
		this.linkurl = linkurl;
	}

	public String getLinkurl() {
		return linkurl;
	}

	public void setWayPoint(WayPoint wayPoint) {
		this.wayPoint = wayPoint;

	}

	public WayPoint getWayPoint() {
		return this.wayPoint;
	}

	public boolean hasDetails() {
		return hasDetails;
	}

	/**
	 * One-way flag: nothing in this class sets hasDetails back to false.
	 */
	public void setHasDetails() {
		this.hasDetails = true;
	}
}
