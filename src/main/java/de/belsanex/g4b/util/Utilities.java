package de.belsanex.g4b.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import de.belsanex.g4b.OutOfMemoryDrawable;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.TrackPoint;
import de.belsanex.g4b.pojo.WayPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class has only utility methods and can be seen as a library containing
 * often needed methods, not just for GPX routes.
 * 
 */
public class Utilities {

	private static final String TAG = Utilities.class.getSimpleName();
	public static final int HALF_CIRCLE = 180;
	public static final int FULL_CIRCLE = 360;

	/**
	 * {@link ArrayList<String>} to String[]
	 * 
	 * @return a String[] with the same objects like ArrayList<String>
	 */
	public static String[] ArrayListToStringArray(ArrayList<String> list) {
		// A null list throws NullPointerException. An empty list yields an empty array.
		String[] newList = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			newList[i] = list.get(i);
		}
		return newList;
	}

	/**
	 * Cast an {@link ArrayList<Object>} to an ArrayList<POI>
	 * 
	 * @param objects
	 *            - ArrayList with POI-Objects
	 * @return an ArrayList<POI>; throws a ClassCastException if an element is
	 *         not a POI
	 */
	public static ArrayList<POI> ObjectsToPOIs(ArrayList<Object> objects) {
		// Null elements pass the cast and are added as null.
		ArrayList<POI> pois = new ArrayList<POI>();
		for (Object o : objects) {
			POI p = (POI) o;
			pois.add(p);
		}
		return pois;
	}

	/**
	 * This method scales the given drawables bounds in procent. This finally
	 * centers the given drawable.
	 * 
	 * @param drawable
	 *            - whose bounds should be changed
	 * @param procent
	 *            - how much the bounds should be smaller then the drawables
	 *            intrinsic dimensions
	 */
	public static void scaleInProcentAndCenter(Drawable drawable, float procent) {
		// center the drawable
		procent /= 100;
		// Bounds run from -w*p to +w*p around the origin, so the drawable is centred on its draw
		// point and ends up 2*p times its intrinsic size. With intrinsic width 40 and procent 50,
		// p is 0.5 and the bounds are -20..20, which is the original width.
		drawable.setBounds(-(int) (drawable.getIntrinsicWidth() * (procent)),
				-(int) (drawable.getIntrinsicHeight() * (procent)),
				(int) (drawable.getIntrinsicWidth() * (procent)),
				(int) (drawable.getIntrinsicHeight() * (procent)));
	}

	/**
	 * Checks whether the network is connected.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network. A state of
		// CONNECTING still counts as unavailable.
		NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();
		return activeNetInfo != null
				&& activeNetInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Checks whether the SD-Card is mounted and writable.
	 */
	public static boolean isSDCardAvailable() {
		// Returns true only when storage is mounted and its root is writable. The read-only case
		// returns early without the "not mounted" log.
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			if (Environment.getExternalStorageDirectory().canWrite()) {
				mExternalStorageAvailable = true;
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = false;
			Log.d(TAG, "Media is only mounted read-only");
			return mExternalStorageAvailable;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}
		if (!mExternalStorageAvailable)
			Log.d(TAG, "SD-Card is not mounted");
		return mExternalStorageAvailable;
	}

	/**
	 * Replaces spaces and change it into underscores
	 * 
	 * @param name
	 *            - the route name
	 * @return the route name with underscores instead of spaces
	 */
	public static String parseAndChangeRouteName(String name) {
		// A null name throws NullPointerException.
		if (name.contains(" ")) {
			return name.replace(" ", "_");
		}
		return name;
	}

	/**
	 * Creates a smaller GPX track. This happens by eliminating points in the
	 * original track.
	 * 
	 * @param listOfPoints
	 *            the original track
	 */
	public static void createSmallerGPXTrack(ArrayList<TrackPoint> listOfPoints) {
		// get the divider for threshold
		int threshold = listOfPoints.size() / 140;
		// Stopping at size-2 means the last point is never removed, and because i starts at 0 the
		// first point is never removed either. The threshold is computed once from the starting
		// size using integer division: 700 points give 5 m, and fewer than 140 points give 0,
		// which removes nothing.
		for (int i = 0; i < listOfPoints.size() - 2; i++) {
			// The distance is truncated to whole metres before it is compared.
			int distance = (int) listOfPoints.get(i).getPoint()
					.distanceTo(listOfPoints.get(i + 1).getPoint());
			// if the distance in meters is less then the threshold
			if (distance < threshold) {
				// remove the point from the orignial track (measure difference)
				listOfPoints.remove(i + 1);
				// Step back so that point i is compared with its new neighbour. Removals are
				// therefore measured from the last kept point, not from the removed one.
				i--;
			}
		}
	}

	/**
	 * Returns the signed direction (between 0 and +/-180): from 0 to 180, while
	 * 360 to 181 => 181 means -179
	 * 
	 * @param degrees
	 *            - clockwise direction
	 * @return signed directions (-179 to 180)
	 */
	public static int signedDirection(int degrees) {
		// Only values above 180 are shifted: 181 becomes -179, 360 becomes 0, 180 stays 180.
		// Values at or below 180, including negative ones, pass through unchanged.
		if (degrees > HALF_CIRCLE)
			return degrees - FULL_CIRCLE;
		return degrees;
	}

	/**
	 * Loads a drawable from the given URL.
	 * 
	 * @param url
	 *            - address of the picture
	 * @return the loaded drawable, or null if the url is null or cannot be read
	 */
	public static Drawable getDrawableFromURL(String url) {
		// Null is returned for a null url and for malformed or unreadable URLs. Other runtime
		// exceptions propagate to the caller.
		Drawable d = null;
		try {
			if (url != null) {
				InputStream is = (InputStream) new URL(url).getContent();
				try {
					d = Drawable.createFromStream(is, "draw");
				} finally {
					is.close();
				}
			}
		} catch (MalformedURLException mue) {
			Log.e(TAG, "Cannot get drawable: ", mue);
		} catch (IOException ioe) {
			Log.e(TAG, "Cannot read drawable: ", ioe);
		}
		return d;
	}

	/**
	 * Returns a drawable from the given file path. In order to prevent
	 * failures we catch an OutOfMemoryError and set the default
	 * bitmap-drawable.
	 * 
	 * @param filename
	 *            - with absolute path
	 * @return the readed drawable
	 */
	public static Drawable getDrawableFromPath(String filename) {
		// Any Exception or OutOfMemoryError yields the placeholder drawable. A null result from
		// createFromPath is returned as is.
		try {
			return Drawable.createFromPath(filename);
		} catch (Exception e) {
			return new OutOfMemoryDrawable();
		} catch (OutOfMemoryError oome) {
			return new OutOfMemoryDrawable();
		}
	}

	/**
	 * Returns the {@link Location} from a given {@link WayPoint}
	 * 
	 * @param wp
	 *            - {@link WayPoint}
	 * @return {@link Location} from a given {@link WayPoint}
	 */
	public static Location wayPointToLocation(WayPoint wp) {
		// With a null waypoint or a null point, the returned Location keeps its initial 0/0
		// coordinates. E6 values are divided as doubles, so 51494995 becomes 51.494995.
		Location wpLoc = new Location("trackPoint");
		if (wp != null && wp.getGeoPoint() != null) {
			wpLoc.setLatitude(wp.getGeoPoint().getLatitudeE6() / 1E6);
			wpLoc.setLongitude(wp.getGeoPoint().getLongitudeE6() / 1E6);
		}
		return wpLoc;
	}

	/**
	 * Returns the {@link Location} from a given {@link TrackPoint}.
	 * 
	 * @param tp
	 *            - {@link TrackPoint}
	 * @return {@link Location} from a given {@link TrackPoint}
	 */
	public static Location trackPointToLocation(TrackPoint tp) {
		Location wpLoc = new Location("trackPoint");
		if (tp != null && tp.getPoint() != null) {
			wpLoc.setLatitude(tp.getPoint().getLatitudeE6() / 1E6);
			wpLoc.setLongitude(tp.getPoint().getLongitudeE6() / 1E6);
		}
		return wpLoc;
	}

	/**
	 * Returns the {@link Location} from a given {@link GeoPoint}.
	 * 
	 * @param point
	 *            - {@link GeoPoint}
	 * @return {@link Location} from a given {@link GeoPoint}
	 */
	public static Location geoPointToLocation(GeoPoint point) {
		// There is no null check here, unlike the two methods above.
		Location wpLoc = new Location("trackPoint");
		wpLoc.setLatitude(point.getLatitudeE6() / 1E6);
		wpLoc.setLongitude(point.getLongitudeE6() / 1E6);
		return wpLoc;
	}

	/**
	 * Returns the {@link SharedPreferences}' boolean value from a given key.
	 * 
	 * @param key
	 *            - {@link String} key of the searched boolean value
	 * @return boolean value (false, if it does not exist)
	 */
	public static boolean getSharedPreferencesValue(Context context,
			String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// A key that is missing returns false. A stored value that is not a boolean makes
		// getBoolean throw ClassCastException.
		return prefs.getBoolean(key, false);
	}

	/**
	 * Returns the angle, where side a lies (law of cosines).
	 */
	public static double calculateAlpha(double opposite, double adjacent,
			double hypotenuse) {
		// Law of cosines solved for the angle: cos a = (a² - b² - c²) / (-2bc). For sides 3, 4, 5
		// this gives 0.8, which is about 36.87°. Sides that cannot form a triangle push the acos
		// argument outside [-1, 1] and the result is NaN.
		return Math
				.toDegrees(Math.acos((Math.pow(opposite, 2) - Math.pow(
						adjacent, 2) - Math.pow(hypotenuse, 2))
						/ (-(2 * adjacent * hypotenuse))));
	}

	/**
	 * Returns the length, where side a lies.
	 * 
	 * @param height
	 * @param alpha
	 */
	public static double calculateLength(double height, double alpha) {
		// l = g / tan(b)
		return (height / Math.tan(Math.toRadians(alpha)));
	}

	/**
	 * This method calculates the latitude and longitude of a given bearing and
	 * distance (clockwise).
	 * 
	 * @param startingPoint
	 * @param bearing
	 *            - in radians
	 * @param distance
	 *            - in kilometers
	 */
	public static Location calculateCoordinatesBy(Location startingPoint,
			double bearing, double distance) {
		Location destination = new Location("matchingPoint");
		// The radius is in kilometres, so distance must be in kilometres too, because
		// distance/earthRadius is the angular distance in radians.
		double latRad, lonRad, latDeg, lonDeg, earthRadius = 6371;
		// get the starting point's latitude and longitude
		latRad = Math.toRadians(startingPoint.getLatitude());
		lonRad = Math.toRadians(startingPoint.getLongitude());

		// calculate latitude and longitude
		latDeg = Math.toDegrees(Math.asin(Math.sin(latRad)
				* Math.cos(distance / earthRadius)
				+ Math.cos(latRad) * Math.sin(distance / earthRadius)
				* Math.cos(bearing)));
		lonDeg = lonRad
				+ Math.atan2(
						Math.sin(bearing) * Math.sin(distance / earthRadius)
								* Math.cos(latRad), Math.cos(distance
								/ earthRadius)
								- Math.sin(latRad)
								* Math.sin(Math.toRadians(latDeg)));
		// normalise to -PI..PI
		lonDeg = (lonDeg + Math.PI) % (2 * Math.PI) - Math.PI;
		lonDeg = Math.toDegrees(lonDeg);
		// return the coordinates
		destination.setLatitude(latDeg);
		destination.setLongitude(lonDeg);
		return destination;
	}

	/**
	 * Recalculates an angle by multiplying a(lpha) with a factor.
	 * 
	 * @param a
	 *            - angle in degrees
	 * @param factor
	 */
	public static double calculateNewA(double a, double factor) {
		// Equals a * factor up to rounding, so 30 with factor 2 gives 60.
		return Math.toDegrees(Math.toRadians(a) * factor);
	}

	/**
	 * Any source that is not a String is cast to File, so other types throw ClassCastException.
	 */
	public static void chooseSourceForGPXReader(Object gpxSource,
			XMLReader myReader) throws IOException, MalformedURLException,
			SAXException, FileNotFoundException {
		// source is a string track
		if (gpxSource instanceof String) {
			String track = (String) gpxSource;
			StringReader sr = new StringReader(track);
			myReader.parse(new InputSource(sr));
			sr.close();
		} else {
			File file = (File) gpxSource;
			BufferedReader br = new BufferedReader(new FileReader(file), 8);
			try {
				myReader.parse(new InputSource(br)); // parse from file
			} finally {
				br.close();
			}
		}
	}

	/**
	 * The input is in metres. Values above 1000 become km with one truncated decimal, so 1534.7
	 * gives "1,5 km". Values in (0, 1000] keep only the integer part, so 523.4 gives "523 m".
	 * Exactly 0 gives "-,- m" even when addDescription is false. Negative values give "".
	 */
	public static String retrieveDistanceInAPrettyManner(double _distanceToNext,
			boolean addDescription) {
		String _distance_str = "";
		// The distance is more then a kilometer
		if (_distanceToNext > 1000) {
			_distance_str = makeDistanceShort(
					String.valueOf(_distanceToNext / 1000.0),
					_distance_str, true);
			if (addDescription)
				_distance_str += " km";
		} else if (_distanceToNext > 0) {
			_distance_str = makeDistanceShort(
					String.valueOf(_distanceToNext), _distance_str, false);
			if (addDescription)
				_distance_str += " m";
		} else if (_distanceToNext == 0) {
			_distance_str = "-,- m";

		}
		// Any decimal point left over, for example from short strings like "5.0" that bypass
		// truncation, is shown as a comma.
		return _distance_str.replace('.', ',');

	}

	/**
	 * The listVal argument is overwritten on every path and its incoming value is never read. A
	 * string longer than three characters must contain '.', otherwise indexOf returns -1 and
	 * subSequence throws.
	 */
	private static String makeDistanceShort(String sDistance, String listVal,
			boolean isKilometer) {
		if (sDistance.length() > 3) {
			int indexOfComma = sDistance.indexOf(".");
			listVal = (String) sDistance.subSequence(0, indexOfComma);
			if (isKilometer) {
				// Only the first decimal digit is kept, with no rounding, so "1.59" becomes "1,5".
				String commaAfter = ((String) sDistance.subSequence(
						indexOfComma + 1, sDistance.length())).substring(0, 1);
				listVal += "," + commaAfter;
			}
		} else
			listVal = sDistance;
		return listVal;
	}

}
