/*
 * Static helpers for activities: they open the bearing and route-detail screens with a serialized
 * object in the intent extras, read and write mode flags and the current route in the default
 * shared preferences, and load images and media. Image and media loading looks in the offline
 * cache first, then the online cache, and only then goes to the network through
 * retrieveInputStream; downloaded images are saved into the online cache. Two private static flags
 * hold activity and phone-call state for the whole process. isTalkbackActive asks each
 * spoken-feedback accessibility service whether it is running.
 */
package de.belsanex.g4b.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import de.belsanex.g4b.R;
import de.belsanex.g4b.TabHostRouteDetail;
import de.belsanex.g4b.exceptions.NotInitializedException;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.GeoObject;
import de.belsanex.g4b.pojo.Media;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.threads.POIManagerThreadWithDetails;
import de.belsanex.haptimap.bearing.GeigerSoundActivity;
import de.belsanex.haptimap.bearing.pojo.BPOI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The only mutable state is the two private static flags, which every caller in the process
 * shares.
 */
public class ActivityUtilities {
	private static final String TAG = ActivityUtilities.class.getSimpleName();

	/** activity flag */
	private static boolean ACTIVITY_FLAG = true;

	/** phone call flag */
	private static boolean PHONE_CALL_FLAG = false;

	/**
	 * Starts a bearing to a POI
	 * 
	 * @param activity
	 * @param poi
	 *            the point of interest for which the bearing shall be started
	 */
	public static void startBearing(final Activity activity, POI poi) {
		final Intent intent = new Intent(activity, GeigerSoundActivity.class);
		final Bundle bundle = new Bundle();
		// The POI is copied into a BPOI of latitude, longitude and description, which goes to
		// GeigerSoundActivity as a serializable extra under the key "destination".
		BPOI haptimapPoi = new BPOI(
				poi.getLat(), poi.getLon(), poi.getDescription());
		Log.d("TAG", poi.getLat() + " -- " + poi.getLon() + " asd "
				+ poi.getDescription());
		bundle.putSerializable("destination", haptimapPoi);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * Reads the "offlinemode" preference from the default shared preferences; false when it was
	 * never set.
	 */
	public static boolean isOfflineModeActive(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("offlinemode", false);
	}

	/**
	 * Reads "simulationmode" the same way, also false when never set.
	 */
	public static boolean isSimulationActive(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean("simulationmode", false);
	}

	/**
	 * Sends a GET request to the given URL and returns the reply's
	 * InputStream
	 * 
	 * @param url
	 * @return the InputStream containing the response from the called server
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	public static InputStream retrieveInputStream(String url)
			throws IOException, ClientProtocolException {
		// Stays null unless the server answers 200, so callers must expect null for any other
		// status, e.g. 404 or 500.
		InputStream instream = null;
		Log.i("HTTP", "Send GET request: " + url);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		// The request runs synchronously; transport failures reach the caller as IOException.
		HttpResponse response = httpClient.execute(httpGet);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// On success the entity stream is returned open and the client is not shut down; the
			// caller owns the stream and reads the body from it.
			instream = response.getEntity().getContent();
		} else {
			Log.e(TAG,
					"HTTP Response Code "
							+ response.getStatusLine().getStatusCode());
			// no one reads this answer, so its connection is released here
			httpClient.getConnectionManager().shutdown();
		}
		Log.i(TAG, "GET request finished");
		return instream;
	}

	/**
	 * Stores only the route's uid and name; commit writes synchronously, so getRouteFromPrefs sees
	 * the values as soon as this returns.
	 */
	public static final void storeRouteInPrefs(Context mContext, Route route) {
		SharedPreferences sP = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor edit = sP.edit();
		edit.putString("current_route_id", route.getUid());
		edit.putString("current_route_name", route.getName());
		edit.commit();
	}

	/**
	 * Rebuilds a Route holding only uid and name; when nothing was stored both are null, but a
	 * Route is still returned, never null.
	 */
	public static final Route getRouteFromPrefs(Context mContext) {
		Route route = new Route();
		SharedPreferences sP = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		route.setUid(sP.getString("current_route_id", null));
		route.setName(sP.getString("current_route_name", null));
		return route;
	}

	public static void processPOI(final POI poi, Activity activity,
			String routeId) {
		// A fresh POIManagerThreadWithDetails is built on each call, and the route id is set
		// before execute so the task has it when it runs.
		POIManagerThreadWithDetails poiManagerThreadWithDetails = new POIManagerThreadWithDetails(
				activity, activity.getString(R.string.load_poi), true);
		poiManagerThreadWithDetails.setRouteId(routeId);
		poiManagerThreadWithDetails.execute(poi);
	}

	public static void processRoute(Activity activity, View v) {
		// The view's tag must hold a Route, otherwise this cast throws ClassCastException.
		Route route = (Route) v.getTag();
		// A CurrentRoute kept for another uid is dropped before the detail screen opens; one with
		// the same uid is kept, e.g. reopening route "12" while "12" is current leaves it
		// untouched.
		if (CurrentRoute.hasInstance()
				&& !CurrentRoute.getRoute().getUid().equals(route.getUid())) {
			CurrentRoute.removeInstance();
		}
		Intent intent = new Intent(activity,
				TabHostRouteDetail.class);
		Bundle bundle = new Bundle();
		// The route reaches TabHostRouteDetail as a serializable extra under "route".
		bundle.putSerializable("route", route);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * Returns the drawable for url, or null if every source failed; the cache key is only the last
	 * path segment, so two URLs ending in the same file name share one cached image.
	 */
	public static Drawable getImage(String url, Activity activity) {
		Drawable img = null;
		OfflineCache.initialize(activity);
		OnlineCache.initialize(activity);
		String imageFileName = new File(url).getName();
		Log.d(TAG, "Load " + imageFileName);
		try {
			if (OfflineCache.isInitialized()
					&& OfflineCache.getInstance().isImageCached(imageFileName)) {
				img = OfflineCache.getInstance().getImage(imageFileName);
				Log.d(TAG, "using offline cached file " + imageFileName);
			}
		} catch (NotInitializedException e) {
			// A missing offline cache is not fatal: img stays null and the online cache and
			// network are tried next.
			Log.w(TAG, "Offlinecache not initialized -> try online");
		}
		try {
			if (img == null
					&& OnlineCache.getInstance().isImageCached(imageFileName)) {
				img = OnlineCache.getInstance().getImage(imageFileName);
				Log.d(TAG, "using online cached file " + imageFileName);
			}
			// Reached only when neither cache had the file; the response stream goes straight into
			// the online cache, which also returns the drawable.
			if (img == null) {
				InputStream instream = retrieveInputStream(url);
				img = OnlineCache.getInstance().saveAndReturnImage(instream,
						imageFileName);
			}
		} catch (Exception e) {
			// Any failure in the online stage, network errors included, is only logged, and the
			// method returns whatever img holds, normally null.
			Log.w(TAG, "Unexpected exception - cannot display image: ", e);
		}
		return img;
	}

	/**
	 * Sets the player's data source in the same order as getImage: offline cache file, online
	 * cache file, then the remote URL to stream; nothing is downloaded here, and IOException from
	 * setDataSource goes to the caller.
	 */
	public static void addDataSourceForMediaPlayer(Media medium,
			MediaPlayer mediaPlayer, Activity activity) throws IOException {
		OfflineCache.initialize(activity);
		String mediaFileName = new File(medium.getMediaURL()).getName();
		Log.d(TAG, "Load " + mediaFileName);
		try {
			if (OfflineCache.isInitialized()
					&& OfflineCache.getInstance().isMediaCached(mediaFileName)) {
				// The local path is the cache's media directory plus the file name, e.g.
				// "<mediaDir>/talk.mp3".
				String fileResource = OfflineCache.getInstance()
						.getMediaDirName() + "/" + mediaFileName;
				Log.d(TAG, "using offline cached file " + fileResource);
				mediaPlayer.setDataSource(fileResource);
			} else if (OnlineCache.getInstance().isMediaCached(mediaFileName)) {
				String fileResource = OnlineCache.getInstance()
						.getMediaDirName() + "/" + mediaFileName;
				Log.d(TAG, "using online cached file " + fileResource);
				mediaPlayer.setDataSource(fileResource);
			} else {
				mediaPlayer.setDataSource(medium.getMediaURL());
			}
		} catch (NotInitializedException e) {
			// Without an offline cache the online cache is skipped as well and the URL is streamed
			// directly.
			Log.w(TAG, "Offlinecache not initialized -> try to stream from "
					+ medium.getMediaURL());
			mediaPlayer.setDataSource(medium.getMediaURL());
		}
	}

	/**
	 * Like getImage, but on a cache miss it downloads url with pixel appended as is, and still
	 * stores the result under url's plain file name; e.g. ".../a.jpg" with pixel "X" is fetched as
	 * ".../a.jpgX" and cached as "a.jpg".
	 */
	public static Drawable getImageForGallery(Context context, String url,
			GeoObject poi, String pixel) throws MalformedURLException {
		Drawable img = null;

		OfflineCache.initialize(context);
		OnlineCache.initialize(context);
		String imageName = new File(url).getName();
		try {
			if (OfflineCache.isInitialized()
					&& OfflineCache.getInstance().isImageCached(imageName)) {
				img = OfflineCache.getInstance().getImage(imageName);
			} else {
				// Here the online cache is asked for the image directly; a null answer triggers
				// the download below.
				img = OnlineCache.getInstance().getImage(imageName);
				if (img == null) {
					InputStream instream = retrieveInputStream(url + pixel);
					img = OnlineCache.getInstance().saveAndReturnImage(
							instream, imageName);
				}
			}
		} catch (NotInitializedException e) {
			// Each failure is only logged, and the method returns the image found so far, or null.
			Log.e(TAG, "Cannot access cache: ", e);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "cannot get content: ", e);
		} catch (IOException e) {
			Log.e(TAG, "Cannot read content: ", e);
		}
		return img;
	}

	/**
	 * Unlike the other mode flags, "ttsmode" defaults to true when never set.
	 */
	public static boolean isTTSModeActive(Activity activity) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		return prefs.getBoolean("ttsmode", true);
	}
	
	/**
	 * Returns true as soon as one installed spoken-feedback accessibility service reports through
	 * its own StatusProvider that it is running; false when none is installed or none reports 1.
	 */
	public static boolean isTalkbackActive(Activity activity) {
		String TALKBACK_INTENT_ACTION = "android.accessibilityservice.AccessibilityService";
		String TALKBACK_INTENT_CATEGORY = "android.accessibilityservice.category.FEEDBACK_SPOKEN";
		Cursor cursor = null;
		Intent talkbackIntent = new Intent(TALKBACK_INTENT_ACTION);
		talkbackIntent.addCategory(TALKBACK_INTENT_CATEGORY);
		List<ResolveInfo> services = activity.getPackageManager()
				.queryIntentServices(talkbackIntent, 0);
		ContentResolver cr = activity.getContentResolver();
		for (ResolveInfo service : services) {
			try {
				cursor = cr.query(Uri.parse("content://"
						+ service.serviceInfo.packageName
						+ ".providers.StatusProvider"), null, null, null, null);
				// Active only if the first column of the first row is 1; an empty cursor counts as
				// inactive.
				if (cursor != null && cursor.moveToFirst()
						&& cursor.getInt(0) == 1) {
					return true;
				}
			} finally {
				// The finally block also runs on the early return, so the cursor that matched is
				// closed too.
				if (cursor != null)
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		return false;
	}
	
	/**
	 * defines the activity state
	 * 
	 * @param flag
	 */
	public static void setActivityActive(final boolean flag) {
		// Private, so only this setter changes it after it starts as true.
		ACTIVITY_FLAG = flag;
	}

	/**
	 * checks the activity state
	 * 
	 * @return ACTIVITY_FLAG
	 */
	public static boolean isActivityActive() {
		return ACTIVITY_FLAG;
	}

	/**
	 * defines whether there is a phone call
	 * 
	 * @param call
	 */
	public static void setPhoneCall(boolean call) {
		// Starts false and is only changed by this setter; callers read it through isPhoneCall.
		PHONE_CALL_FLAG = call;
	}

	/**
	 * checks whether there is a phone call
	 * 
	 * @return PHONE_CALL_FLAG
	 */
	public static boolean isPhoneCall() {
		return PHONE_CALL_FLAG;
	}
}
