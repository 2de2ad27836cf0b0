package de.belsanex.g4b.pojo;

import java.io.Serializable;
import java.util.Date;

import org.osmdroid.util.GeoPoint;

/**
 * A track position whose equality goes by coordinates only.
 */
public class TrackPoint implements Serializable {
	private static final long serialVersionUID = 585847550166278059L;
	private GeoPoint point = null;
	
	/**
	 * Only the point is kept; timestamp and elevation are not stored.
	 */
	public TrackPoint(GeoPoint point, Date timestamp, double elevation) {
		super();
		this.point = point;
	}
	
	public TrackPoint ()  {};

	public GeoPoint getPoint() {
		return point;
	}
	
	public void setPoint(GeoPoint point) {
		this.point = point;
	}
	
	public void setPoint(String lat, String lon) {
		Double latD = Double.parseDouble(lat);
		Double lonD = Double.parseDouble(lon);
		// Scaled to micro-degrees and truncated toward zero by intValue, e.g. "52.1234567" becomes
		// 52123456.
		latD = latD * 1E6;
		lonD = lonD * 1E6;
		this.point = new GeoPoint(latD.intValue(), lonD.intValue());
	}
	 
	/**
	 * Route looks track points up with indexOf, which compares them here. Two points at the same
	 * coordinates are therefore interchangeable; the hash code follows the point.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof TrackPoint) {
			TrackPoint tp = (TrackPoint) o;
			if (tp.getPoint().equals(this.getPoint())) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return getPoint().hashCode();
	}

	@Override
	public String toString() {
		return getPoint().toString();
	}

}
