/*
 * Holds a route's descriptive texts together with its track points, waypoints, POIs, categories
 * and contact, and does the geometry on the track. calculatePositionsOfWayPoints snaps each
 * waypoint onto the track through getMatchingPositionOfLocationOnTheRoute, which finds the nearest
 * track point and then the clipped perpendicular foot on a neighbouring segment. It then measures
 * the waypoint's distance along the track with getPositionOfLocation and sorts by it. The track
 * point list must be filled in route order before any of this runs, since positions are cumulative
 * sums in metres from Location.distanceTo. bbox stays null until
 * calculateBBoxFromTrackpointsAndPOIs is called, and the getters hand out the live lists.
 */
package de.belsanex.g4b.pojo;

import android.location.Location;
import android.util.Log;

import de.belsanex.g4b.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

public class Route extends GeoObject implements Serializable {
	private static final long serialVersionUID = -7418579239601394727L;
	private static final String TAG = Route.class.getSimpleName();

	private String uid = null; 
	private String name = null;
	private String description = null;
	private String length = null;
	private String requirement = null;
	private String signageText = null;
	private String signagePicture = null;
	private String approach = null;
	private String descriptionRunning = null;
	private String gpxurl = null;
	private String icon = null;
	private TrackPoint startingPoint = null;

	private ArrayList<POI> pois = new ArrayList<POI>() ;
	private ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
	private ArrayList<WayPoint> wayPoints = new ArrayList<WayPoint>();
	private ArrayList<Category> categories = new ArrayList<Category>();
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private ArrayList<WayPoint> oldWayPoints = new ArrayList<WayPoint>();
	private Contact contact = new Contact();

	/**
	 * Null until calculateBBoxFromTrackpointsAndPOIs runs; it is not updated when points are added
	 * later.
	 */
	private BoundingBoxE6 bbox = null;

	/**
	 * Constructor
	 */
	public Route() {

	}
	/**
	 * Sets only these four fields; the other texts stay null and the lists start empty.
	 */
	public Route(String name, String length, String gpxurl, String uid) {
		super();
		this.name = name;
		this.length = length;
		this.gpxurl = gpxurl;
		this.uid = uid;
	}

	/**
	 * Rewrites every waypoint in place: its coordinates are replaced by the snapped point before
	 * its position is measured, so the position belongs to the point on the track, not the
	 * original one.
	 */
	public void calculatePositionsOfWayPoints() {
		Long start = System.currentTimeMillis();
		
		for (WayPoint w : wayPoints) {
			Location wayPointToLocation = Utilities.wayPointToLocation(w);

			// Move the waypoint onto the route, then establish its position along the route
			Location matchingPositionOfLocationOnTheRoute = getMatchingPositionOfLocationOnTheRoute(wayPointToLocation);
			// The doubles go through strings into setGeoPoint, which truncates them to E6
			// integers, so the stored point can differ from the computed one by up to a millionth
			// of a degree.
			w.setGeoPoint("" + matchingPositionOfLocationOnTheRoute.getLatitude(), "" + matchingPositionOfLocationOnTheRoute.getLongitude());
			Location newWayPointToLocation = Utilities.wayPointToLocation(w);
			double positionOfLocation = getPositionOfLocation(newWayPointToLocation);
			w.setPositionOnRoute(positionOfLocation);
		}

		// Sort by position along the route
		Collections.sort(wayPoints, new Comparator<WayPoint>() {
			@Override
			public int compare(WayPoint wp1, WayPoint wp2) {

				// Ascending by metres along the route; equal positions compare as 0, and
				// Collections.sort is stable, so such waypoints keep their previous order.
				return (wp1.getPositionOnRoute() > wp2.getPositionOnRoute() ? 1 : (wp1.getPositionOnRoute() < wp2.getPositionOnRoute() ? -1 : 0));

			}       
		});

		Log.d(TAG,"calculatePositionsOfWayPoints took "+(System.currentTimeMillis()-start)+" ms");
	}

	/**
	 * Checks the route and returns the location, where the input location has the shortest way.
	 * This is the clipped plumb point on one of the two segments next to the nearest track point.
	 * 
	 * @param location the input location
	 * @return the matching location on the route
	 */
	public Location getMatchingPositionOfLocationOnTheRoute(Location location) {
		Location p0;
		Location p1;
		Location p2;
		Location p=null;

		ArrayList<TrackPoint> trackPoints = getTrackPoints();
		TrackPoint nearestTrackPoint = getNearestTrackPoint(location, trackPoints);
		p0=Utilities.trackPointToLocation(nearestTrackPoint);
		int indexT = trackPoints.indexOf(nearestTrackPoint);
		float dist1=Float.MAX_VALUE;
		float dist2=Float.MAX_VALUE;
		// Only the segments touching the nearest track point are tried: the one before it when it
		// is not the first point, and the one after it when it is not the last. With indexT 0,
		// dist1 stays at Float.MAX_VALUE, so the following segment always wins.
		if (indexT>0){
			nearestTrackPoint = trackPoints.get(indexT-1);
			p1=Utilities.trackPointToLocation(nearestTrackPoint);
			p = getClippedPlumbPoint(p0, p1, location);
			dist1=p.distanceTo(location);
		}
		if (indexT<trackPoints.size()-1){
			nearestTrackPoint = trackPoints.get(indexT+1);
			p2=Utilities.trackPointToLocation(nearestTrackPoint);
			Location candidate = getClippedPlumbPoint(p0, p2, location);
			dist2=candidate.distanceTo(location);
			// Strict comparison: on equal distances the segment before the nearest point is kept.
			if (dist2 < dist1) p = candidate;
		}

		return p;
	}

	/**
	 * Pre-filters with a box around the location, 0.0012 degrees of latitude by 0.00192 degrees of
	 * longitude, then picks the closest remaining point by Location.distanceTo.
	 */
	private TrackPoint getNearestTrackPoint(Location location, ArrayList<TrackPoint> trackPoints) {
		// 0.0006 degrees of latitude are about 70m
		double halbeKantenlänge=0.0006;
		double maxY=location.getLatitude()  +  halbeKantenlänge  * 1.0;
		double maxX=location.getLongitude() + halbeKantenlänge  * 1.6;
		double minY=location.getLatitude()  -  halbeKantenlänge  * 1.0;
		double minX=location.getLongitude() -  halbeKantenlänge  * 1.6;

		ArrayList<TrackPoint> closeTrackPoints = new ArrayList<TrackPoint>();

		// keep only the track points within the box
		for (TrackPoint trackPoint : trackPoints) {
			if (trackPoint.getPoint().getLatitudeE6()/1E6 <maxY 
					&& trackPoint.getPoint().getLatitudeE6()/1E6>minY
					&& trackPoint.getPoint().getLongitudeE6()/1E6<maxX
					&& trackPoint.getPoint().getLongitudeE6()/1E6>minX
					){
				closeTrackPoints.add(trackPoint);
			}

		}
		// With no point strictly inside the box, the whole track is searched instead.
		if (closeTrackPoints.size()==0) closeTrackPoints=trackPoints;

		double minDistance = Double.MAX_VALUE;
		TrackPoint nearestTrackPoint = null;

		for (TrackPoint trackPoint : closeTrackPoints) {
			Location trackPointLocation = Utilities.trackPointToLocation(trackPoint);

			float distance = location.distanceTo(trackPointLocation);
			// Strict comparison, so among equally close points the first in track order is
			// returned.
			if (distance<minDistance){
				minDistance=distance;
				nearestTrackPoint = trackPoint;
			}

		}
		
		return nearestTrackPoint;
	}

	/**
	 * Clamps the perpendicular foot into the latitude/longitude rectangle spanned by the segment's
	 * end points. For example, a foot at latitude 5.2 on a segment running from latitude 5.0 to
	 * 5.1 is pulled back to 5.1.
	 */
	private Location getClippedPlumbPoint(Location p0, Location p1, Location p) {
		Location plumbLocation = getPlumbPoint(p0, p1, p);

		double rectangleX1=Math.min(p0.getLatitude(), p1.getLatitude());
		double rectangleY1=Math.min(p0.getLongitude(), p1.getLongitude());
		double rectangleX2=Math.max(p0.getLatitude(), p1.getLatitude());
		double rectangleY2=Math.max(p0.getLongitude(), p1.getLongitude());

		plumbLocation.setLatitude(Math.min(rectangleX2,  Math.max( rectangleX1, plumbLocation.getLatitude())));
		plumbLocation.setLongitude(Math.min(rectangleY2,  Math.max( rectangleY1, plumbLocation.getLongitude())));

		return plumbLocation;
	}

	/**
	 * Treats degrees as plane coordinates, x as longitude and y as latitude, and returns the foot
	 * of the perpendicular from p onto the infinite line through p0 and p1.
	 */
	private Location getPlumbPoint(Location p0, Location p1, Location p) {
		double x1=p0.getLongitude();
		double y1=p0.getLatitude();
		double x2=p1.getLongitude();
		double y2=p1.getLatitude();
		double xp=p.getLongitude();
		double yp=p.getLatitude();

		double x;
		double y;
		if (x1 == x2) {
			// vertical segment
			x= x1;
			y= yp;
		} else if (y1 == y2) {
			// horizontal segment
			x= xp;
			y= y1;
		} else {
			// x is where the segment's line meets the perpendicular through p, of slope
			// (x1-x2)/(y2-y1). y is then read off the segment's line.
			x=( (x1-x2)/(y2-y1)*xp -(y2-y1)/(x2-x1)*x1 - yp+y1) / ( (x1-x2)/(y2-y1) -(y2-y1)/(x2-x1)); 
			y= (x-x1)*((y2-y1)/(x2-x1))+y1;
		} 

		Location l=new Location("PlumbLocationProvider");
		l.setLatitude(y);
		l.setLongitude(x);

		return l;
	}

	/**
	 * Finds position of a given location along the route
	 * 
	 * @param location the input location
	 * @return the distance along the route
	 */
	public double getPositionOfLocation(Location location) {
		// find the two nearest track points
		ArrayList<TrackPoint> twoNearestTrackPoints = getTwoNearestTrackPoints(location);

		// The result is the mean of the distances to the nearest track point and its successor:
		// 100 m and 140 m give 120 m. At the last track point both are the same point, so its own
		// distance is returned.
		double positionOfFirstTrackPoint = getPositionOfTrackPointOnRoute(twoNearestTrackPoints.get(0));
		double positionOfSecondTrackPoint = getPositionOfTrackPointOnRoute(twoNearestTrackPoints.get(1));
		double positionOfLocationOnTheRoute = ( positionOfFirstTrackPoint + positionOfSecondTrackPoint) /2;

		return positionOfLocationOnTheRoute;
	}

	/**
	 * Distance along the route from the first track point up to the given one.
	 * 
	 * @param target the track point to measure to
	 * @return the driven distance
	 */
	private double getPositionOfTrackPointOnRoute(TrackPoint target) {
		// Sums segment lengths from the first track point until the target is reached; the target
		// itself is counted up to, not past.
		double drivenDistance= 0.0f;
		Location oldLocation = null;
		Location locationOfTrackPoint =null;

		for (TrackPoint trackPoint : trackPoints) {

			GeoPoint point = trackPoint.getPoint();
			locationOfTrackPoint =new Location("TrackPoint");
			locationOfTrackPoint.setLatitude(point.getLatitudeE6()/1E6);
			locationOfTrackPoint.setLongitude(point.getLongitudeE6()/1E6);

			// Add up the route length
			if (oldLocation != null) {
				drivenDistance += locationOfTrackPoint.distanceTo(oldLocation);
			}
			oldLocation = locationOfTrackPoint;
			// TrackPoint.equals compares coordinates, so a coordinate visited twice matches its
			// first occurrence; a target not in the list yields the full track length.
			if (target.equals(trackPoint)){ 
				break ;
			}
		}

		return drivenDistance;
	}

	/**
	 * Get two nearest Trackpoints for a given location
	 * 
	 * @param location	the input location
	 * @return the nearest track point and its successor
	 */
	private ArrayList<TrackPoint> getTwoNearestTrackPoints(Location location) {
		ArrayList<TrackPoint> trackPoints = getTrackPoints();

		TrackPoint nearestTrackPoint1 = getNearestTrackPoint(location, trackPoints);

		TrackPoint nearestTrackPoint2 = null; 

		int indexOfNearestTrackPoint1 = getTrackPoints().indexOf(nearestTrackPoint1);
		// When the nearest point is the last one, it is used twice, since it has no successor.
		if (indexOfNearestTrackPoint1 >= getTrackPoints().size()-1){
			nearestTrackPoint2 = getTrackPoints().get(indexOfNearestTrackPoint1);
		} else {
			nearestTrackPoint2 = getTrackPoints().get(indexOfNearestTrackPoint1+1);
		}

		ArrayList<TrackPoint> twoNearestTrackPoints = new ArrayList<TrackPoint>();
		twoNearestTrackPoints.add(nearestTrackPoint1);
		twoNearestTrackPoints.add(nearestTrackPoint2);

		return twoNearestTrackPoints;

	}

	/**
	 * Spans every track point and POI in E6 integer degrees; POI coordinates are doubles in
	 * degrees and are scaled up to match.
	 */
	public void calculateBBoxFromTrackpointsAndPOIs() {
		int maxLat = 0, maxLon = 0;
		int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE;

		for (TrackPoint tp : trackPoints) {
			if (tp.getPoint().getLatitudeE6() < minLat) {
				minLat = tp.getPoint().getLatitudeE6();
			}
			if (tp.getPoint().getLatitudeE6() > maxLat) {
				maxLat = tp.getPoint().getLatitudeE6();
			}
			if (tp.getPoint().getLongitudeE6() < minLon) {
				minLon = tp.getPoint().getLongitudeE6();
			}
			if (tp.getPoint().getLongitudeE6() > maxLon) {
				maxLon = tp.getPoint().getLongitudeE6();
			}
		}
		for (POI poi : pois) {
			if ((poi.getLat() * 1E6) < minLat) {
				// The int cast truncates toward zero after scaling by 1E6.
				minLat = (int) (poi.getLat() * 1E6);

			}
			if ((poi.getLat() * 1E6) > maxLat) {
				maxLat = (int) (poi.getLat() * 1E6);

			}
			if (poi.getLon() * 1E6 < minLon) {
				minLon = (int) (poi.getLon() * 1E6);
			}
			if (poi.getLon() * 1E6 > maxLon) {
				maxLon = (int) (poi.getLon() * 1E6);
			}
	
		}
		// Arguments go in the order north, east, south, west.
		bbox=new BoundingBoxE6(maxLat, maxLon, minLat, minLon);
	}
	
	/**
	 * Sums the straight distances in metres between consecutive track points; an empty or
	 * single-point track gives 0.
	 */
	public double getRealTrackLength() {
		Long start=System.currentTimeMillis();
		
		double length=0.0f;
		Location oldLocation = null;
		Location locationOfTrackPoint =null;
		
		for (TrackPoint trackPoint : trackPoints) {
			GeoPoint point = trackPoint.getPoint();
			locationOfTrackPoint =Utilities.geoPointToLocation(point);

			// Add up the route length
			if (oldLocation != null) {
				length += locationOfTrackPoint.distanceTo(oldLocation);
			}
			oldLocation = locationOfTrackPoint;
		}
		
		Log.d(TAG,"getRealTrackLength took "+(System.currentTimeMillis()-start)+" ms");

		return length;

	}
	
	
	/**
	 * Check if the location is within a given distance of any track point of the route.
	 * 
	 * @param distance	the proximity to trigger
	 * @param location 	the location to check for.
	 * @return result of the operation
	 */
	public boolean isUserOnRoute(Location location, int distance) {
		Long start=System.currentTimeMillis();

		for (TrackPoint trackPoint : trackPoints) {
			Location trackPointLocation = Utilities.trackPointToLocation(trackPoint);
			if (location.distanceTo(trackPointLocation)<distance) {
				Log.d(TAG,"isUserOnRoute took "+(System.currentTimeMillis()-start)+" ms for true");
				return true;
			}
		}
		
		Log.d(TAG,"isUserOnRoute took "+(System.currentTimeMillis()-start)+" ms for false");

		return false;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<WayPoint> getWayPoints() {
		return wayPoints;
	}
	
	public void setOldWayPoints(ArrayList<WayPoint> oldWaypoints) {
		this.oldWayPoints = oldWaypoints;
	}

	public ArrayList<WayPoint> getOldWayPoints() {
		return oldWayPoints;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public String getLength() {
		return length;
	}

	public ArrayList<POI> getPois() {
		return pois;
	}

	public String getRequirement() {
		return requirement;
	}

	public String getSignageText() {
		return signageText;
	}

	public String getSignagePicture() {
		return signagePicture;
	}

	public String getApproach() {
		return approach;
	}

	public String getDescriptionRunning() {
		return descriptionRunning;
	}

	public String getGPXUrl() {
		return gpxurl;
	}

	public String getIcon() {
		return icon;
	}

	public Contact getContact() {
		return contact;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public BoundingBoxE6 getBbox() {
		return bbox;
	}

	public ArrayList<TrackPoint> getTrackPoints() {
		return trackPoints;
	}

	public void setCategories(ArrayList<Category> categories) {
		this.categories = categories;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public void setRequirement(String requirement) {
		this.requirement = requirement;
	}

	public void setSignageText(String signageText) {
		this.signageText = signageText;
	}

	public void setSignagePicture(String signagePicture) {
		this.signagePicture = signagePicture;
	}

	public void setApproach(String approach) {
		this.approach = approach;
	}

	public void setDescriptionRunning(String descriptionRunning) {
		this.descriptionRunning = descriptionRunning;
	}

	public void setPois(ArrayList<POI> pois) {
		this.pois = pois;
	}

	
	public void setStartingPoint(TrackPoint startingPoint) {
		this.startingPoint = startingPoint;
	}

	public TrackPoint getStartingPoint() {
		return startingPoint;
	}

	/**
	 * Great-circle distance in whole metres, by the spherical law of cosines with radius 6378137
	 * m. The factor 0.01745329 turns degrees into radians after the E6 values are divided by 1E6.
	 */
	public int distance(IGeoPoint one, IGeoPoint other) {
		double lat1 = (0.01745329f * one.getLatitudeE6()) / 1E6,
				lon1 = (0.01745329f * one.getLongitudeE6()) / 1E6,   
				lat2 = (0.01745329f * other.getLatitudeE6()) / 1E6,
				lon2 = (0.01745329f * other.getLongitudeE6()) / 1E6; 

		// The first two terms are cos(lat1)cos(lat2)cos(lon1 - lon2) written out with the
		// angle-difference identity; the int cast drops the fraction of a metre.
		double d =  6378137 * Math.acos( 
				Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon1)*Math.cos(lon2) + 
					Math.cos(lat1)*Math.sin(lon1)*Math.cos(lat2)*Math.sin(lon2) + 
					Math.sin(lat1) * Math.sin(lat2));

		return (int)d;
	}		
}
