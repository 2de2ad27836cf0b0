package de.belsanex.g4b.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import de.belsanex.g4b.R;
import de.belsanex.g4b.TabHostRouteDetail;
import de.belsanex.g4b.TourGuideOSMActivity;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.dialog.POIDetailDialog;
import de.belsanex.g4b.pojo.CurrentLocation;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.pojo.WayPoint;
import de.belsanex.g4b.threads.PoiDetailDialogThread;
import de.belsanex.g4b.threads.SimulationThread;
import de.belsanex.g4b.util.ActivityUtilities;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.osmdroid.util.GeoPoint;

/**
 * This class listens to location updates of the current position of the user.
 * 
 * Then the won location is matched against the route. Afterwards we determine
 * the next Way Point for the user and how far the user is away from this WayPoint.
 * If there is a WayPoint in less than 40 m distance a POA Dialog will be shown to the user.
 * 
 * The distance to the next POI will be determined.
 * 
 */
public class NearestPoiLocationListener implements LocationListener {
	
	/** the LOG TAG */
	public static final String TAG = NearestPoiLocationListener.class
			.getSimpleName();
	
	/** a Route object which contains all the relevant information about the current route */
	private Route route;
	
	/** a activity which called this class */
	private Activity activity;
	
	/** a LocationManager that manages the location updates */
	private LocationManager locationManager;
	
	/** a asyncTask which looks for the best LocationProvider */
	private AsyncTask<String, String, String> asyncTaskForBestProvider;
	
	/** contains old POI information */
	private ArrayList<POI> oldPOIs = new ArrayList<POI>();
    
    /** an alert dialog which shows the command of a POA **/
    private AlertDialog dialogForPOAAttention;
    
    /** detail dialog of poi which was matched by current location  **/
    private POIDetailDialog poiDetailDialog;
    
    /** determines if the poiDetailDialog has been dismissed **/
    private boolean isDialogDismissed = false;
    
    /** a simulation thread to get quick location updates for a specific route **/
    private SimulationThread asyncTaskForSimulation;
    
    /** the sync to the POIDetailDialog object **/
    private AsyncTask<Object, Object, Object> poiDetailThread;
    
    /** if the matching was successfull or not **/
    protected boolean success = false;
    
    /** refers to if the accuracy is good or not **/
    private boolean accu_ok = false;
    
    /** a progress dialog if positioning is not available **/
    private ProgressDialog progressDialogForPositioning;
    
    /** a progress dialog, because the user distance is to far away **/
    private ProgressDialog progressDialogBecauseOfUserDistance;
    
    /** a vibrator if a poa is matched */
    private Vibrator vibrator;
    
    /** length of a vibration pulse in milliseconds */
    int length_of_vibration = 100;
    
    /** gap between two pulses in milliseconds */
    int gap = 300;
    
    /** an action for broadcast intent, which is responsible to restart TalkBack */
    private static final String ACTION_RESET_TALKBACK_COMMAND = "com.google.android.marvin.talkback.ACTION_RESET_TALKBACK_COMMAND";
    
    /** Text To Speech engine. If it's NULL, TTS isn't active. */
    private TextToSpeech textToSpeech = null;
    
    /** If true, the next notification is shown regardless of the activity state. */
    private boolean createNotification = false;
    
    /** notification ID. The ID so we can update the notification later on. */
    private static final int NOTIFICATION_ID = 1;
    
    protected static final int SLEEPTIME_BECAUSE_OF_POI_DIALOG = 1000;
    
    private SensorManager mSensorManager;
    
    /** 
	 * Initializes a new NearestPoiLocationListener with the route, context, 
	 * and SensorManager.
	 * 
	 * @param route				a Route object which contains all the relevant information about the current route
	 * @param activity			the activity which called this class
	 * @param mSensorManager 	the provider of sensor information
	 * 
	 */
	public NearestPoiLocationListener(Route route, Activity activity, SensorManager mSensorManager) {
		this.route = route;
		this.activity = activity;
		this.mSensorManager = mSensorManager;
		this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		
		// Built here so startLocationTracking can show it at once.
		createProgressDialogForPositioning();
		
		// The flag is still false here, so this notification appears only when no activity is
		// active and TalkBack is off.
		createNotification(activity
				.getString(R.string.no_positioning_available_title), activity.getString(R.string.no_positioning_available_message), NOTIFICATION_ID);
		
		// Initialize Text To Speech.
		textToSpeech = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// A failed engine is dropped, so the speech thread skips speaking but still
				// releases its wake lock.
				if (status == TextToSpeech.ERROR) {
					textToSpeech = null;
				}
			}
		});
	}
    
    /**
     * Creates a progress dialog for positioning.
     */
    public void createProgressDialogForPositioning() {
    	progressDialogForPositioning =new ProgressDialog(activity);
		progressDialogForPositioning.setTitle(activity
				.getString(R.string.no_positioning_available_title));
		progressDialogForPositioning.setMessage(activity
				.getString(R.string.no_positioning_available_message));
		progressDialogForPositioning.setCancelable(true);
		progressDialogForPositioning.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// Nulls the field so later dismiss calls skip it, then asks navigation to end.
				progressDialogForPositioning = null;
				activity.sendBroadcast(new Intent("de.belsanex.g4b.navigation_should_end"));
			}
		});
    }

	/**
	 * Starts the location tracking and restores the already passed waypoints.
	 */
	public void startLocationTracking() {
		// An accurate fix or a cancel of an earlier tracking has dropped the dialog
		if (progressDialogForPositioning == null) {
			createProgressDialogForPositioning();
		}
		progressDialogForPositioning.show();
		accu_ok = false;
		
        Log.d(TAG, "startLocationTracking");
        
        // Passed waypoints go back in front of the remaining ones, keeping route order, and the
        // old list is cleared so a later restore cannot add them twice.
        route.getWayPoints().addAll(0, route.getOldWayPoints());
        route.getOldWayPoints().clear();
        
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS updates arrive at most every 3000 ms and only after at least 10 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.NEARESTPOILOCATIONLISTENER_UPDATE_TIME, Config.NEARESTPOILOCATIONLISTENER_UPDATE_DISTANCE, this);

        Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // Uses the same 70 m accuracy limit as onLocationChanged, so a stored fix is accepted only
        // if a live one would be.
        if ((lastKnownLocation != null) && (lastKnownLocation.getAccuracy() <= Config.POSSIBLE_ACCURACY)) {
	        // get the last lastKnownLocation. This location will be used if it's recent enough
	        long timeOfLastKnownLocation = lastKnownLocation.getTime();
	        // A fix must be newer than one minute ago.
	        // Example: now 1,000,000 ms gives a cutoff of 940,000 ms, so a fix at 950,000 ms is
	        // used and one at 930,000 ms is not.
	        long cutoffTime = Calendar.getInstance().getTimeInMillis() - 60000L;
	        Log.d(TAG, "Cutoff time in ms: " + cutoffTime);
	        Log.d(TAG, "Time of Last known location in ms: " + timeOfLastKnownLocation);
	        
	        Time cutoff = new Time(cutoffTime);
	        Time locationTime = new Time(timeOfLastKnownLocation);
	
	        // the location is max 1 min old
	        if (locationTime.after(cutoff)) {
	        	Log.d(TAG, "Last known location will be used");
	            // Feeds the stored fix through the normal path, so matching starts before the
	            // first GPS update arrives.
	            onLocationChanged(lastKnownLocation);
	        } else {
	        	Log.d(TAG, "Last known location is not used");
	        }
        }
	}
	
	/**
	 * Stops the location tracking and restores the already passed waypoints.
	 */
	public void stopLocationTracking() {
		Log.i(TAG, "stopLocationTracking");
		
		if (asyncTaskForBestProvider != null) {
			asyncTaskForBestProvider.cancel(true);
			asyncTaskForBestProvider = null;
		}

		if (null != locationManager) {
			locationManager.removeUpdates(this);
		}
		
		removeNotification();

		Log.d(TAG, "Old size of WayPoints:" + route.getWayPoints().size());
		Log.d(TAG, "Size of old wayPoints:" + route.getOldWayPoints().size());

		// Passed waypoints are restored so the next start or simulation sees the full route again.
		route.getWayPoints().addAll(0, route.getOldWayPoints());
		route.getOldWayPoints().clear();

		Log.d(TAG, "2 Old size of WayPoints:" + route.getWayPoints().size());
		Log.d(TAG, "2 Size of old wayPoints:" + route.getOldWayPoints().size());
	}
	
	/**
	 * This methods cancels still running dialogs and threads, so that they can be garbage collect.
	 */
	public void cancelThreadsAndDialogs() {
		// Shuts down the TTS engine, which this class never recreates, so call this only when the
		// listener is finished.
		if (getDialogForPOAAttention() != null) {
			getDialogForPOAAttention().cancel();
		}
		if (getPoiDetailDialog() != null) {
			getPoiDetailDialog().cancel();
		}
		if (poiDetailThread != null) {
			poiDetailThread.cancel(true);
		}
		if(progressDialogForPositioning != null) {
			progressDialogForPositioning.cancel();
		}
		stopTTS();
	}
	
	/**
	 * This methods will be called if a new location has been determined. For that it 
	 * will be matched against a route. If there is a match, then there will be shown a POA or POI,
	 * if there are some close by.
	 * 
	 * @param location the last location of the user
	 */

	@Override
	public void onLocationChanged(Location location) {
		
		if (location != null) {
			Log.d(TAG, new Date() + " New location " + String.format("%.6f", location.getLatitude()) + ", " + 
					String.format("%.6f", location.getLongitude()) + " with accuracy " + location.getAccuracy());
			
			// Fixes with an accuracy worse than 70 m are never matched; they only update or
			// recreate the positioning dialog.
			if (location.getAccuracy() <= Config.POSSIBLE_ACCURACY) {
				if (progressDialogForPositioning != null) {
					progressDialogForPositioning.dismiss();
					progressDialogForPositioning = null;
				}
				
				// accu_ok is reset only in startLocationTracking, so this toast appears once per
				// tracking start, not after each bad stretch.
				if (!accu_ok) {
					accu_ok = true;
					String text = activity
							.getString(R.string.acurracy_good)
							+ " "
							+ location.getAccuracy()
							+ " "
							+ activity
									.getString(R.string.meter);
					Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				}
				
				// The user counts as on the route within an 80 m tolerance; otherwise the far-away
				// branch runs.
				if (route.isUserOnRoute(location, Config.MAX_DISTANCE_OF_USER_TO_TRACK)) {
					closeAllDialogs();
					
					double positionOfLocationOnTheRoute = route
							.getPositionOfLocation(location);
					
					Location matchingPositionOnRoute = route
							.getMatchingPositionOfLocationOnTheRoute(location);
					float distance = location
							.distanceTo(matchingPositionOnRoute);
					Log.d(TAG,
							"Matching: Distanz zum neuen Punkt des Users: " + distance
									+ " Meter");

					Log.d(TAG, "onLocationChanged -> send NEW_POSITION broadcast");
					Intent newPositionIntent = new Intent("de.belsanex.g4b.new_pos");
					// The snapped position is stored before the broadcast, so receivers reading
					// CurrentLocation see the matched point rather than the raw fix.
					CurrentLocation.setLocation(matchingPositionOnRoute);
					activity.sendBroadcast(newPositionIntent);
					
					Log.d(TAG, "Size of wayPoints: " + route.getWayPoints().size());

					if (!route.getWayPoints().isEmpty()) {
						
						WayPoint nextAvailablePOA = null;
						double smallestDistance = Double.MAX_VALUE;
						
						WayPoint nearestPoiWP = null;
						double poiDistance = Double.MAX_VALUE;
						
						Log.d(TAG, "positionOfLocationOnTheRoute "
								+ positionOfLocationOnTheRoute);
						
						for (WayPoint wpp: route.getWayPoints()) {
							double waypointDistancePosition = Math.abs(positionOfLocationOnTheRoute- wpp.getPositionOnRoute());
							Log.d(TAG, "Distance to POA " +wpp.getName()+ " is " + waypointDistancePosition + " - position on route is " +wpp.getPositionOnRoute() );
							// Uses the absolute distance, so waypoints behind the user qualify as
							// well as those ahead; a waypoint at exactly the user's route position
							// (distance 0) is never chosen.
							if ((waypointDistancePosition > 0) && (waypointDistancePosition < smallestDistance)) {
								smallestDistance = waypointDistancePosition;
								nextAvailablePOA = wpp;
							}
							// Only waypoints with a positive POI id, strictly ahead of the user,
							// count as the nearest POI.
							if (wpp.getPoiId() > 0) {
								double p2 = wpp.getPositionOnRoute();
								double poiDiff = p2 - positionOfLocationOnTheRoute;
								if (poiDiff > 0 && poiDiff < poiDistance) {
									poiDistance = poiDiff;
									nearestPoiWP = wpp;
								}
							}
						}
						
						Intent newPoiPositionIntent = new Intent("de.belsanex.g4b.new_position_of_poi");
						
						Bundle bundle = new Bundle();
						// nearestPoiWP is null when no POI lies ahead; the "distance" extra
						// carries the snapped position as a GeoPoint.
						bundle.putSerializable("poi", nearestPoiWP);
						GeoPoint mp1 = new GeoPoint(matchingPositionOnRoute);
						bundle.putSerializable("distance", mp1);
						newPoiPositionIntent.putExtras(bundle);
						activity.sendBroadcast(newPoiPositionIntent);
						
						
						double distanceToNextAvailablePOA = Double.MAX_VALUE;
						if (nextAvailablePOA != null) {
							distanceToNextAvailablePOA = Math.abs(positionOfLocationOnTheRoute - nextAvailablePOA.getPositionOnRoute());
							Log.d(TAG, "Distance to next POA " + distanceToNextAvailablePOA + ", threshold is 40 m");
						}
						
						// With no candidate the distance stays at Double.MAX_VALUE, so this branch
						// is skipped and nextAvailablePOA is never null inside it.
						if (distanceToNextAvailablePOA < Config.DISTANCE_OF_POA_TO_USER) {
							
							Log.i(TAG, "Next available POA: " + nextAvailablePOA.getName() + " and the command: " + nextAvailablePOA.getCommand());
							
							// define vibration pattern
							// first element in array = delay, second = on, third = off, ... so it starts with a delay of 0, then vibrates for 100 milli seconds and is off for 300 milli seconds
		            		long[] pattern_poa = {0, length_of_vibration, gap, length_of_vibration};

		            		// vibrates the device
		            		vibrator.vibrate(pattern_poa, -1);
							
							
							int poi_id = nextAvailablePOA.getPoiId();

							// A negative POI id marks a POA; any other id is looked up by uid in
							// route.getPois(), and if nothing matches, no dialog is shown.
							if (poi_id < 0) {
								// The literal text "null" is treated like a missing command.
								if (nextAvailablePOA.getCommand() != null && !nextAvailablePOA.getCommand().equals("") && !nextAvailablePOA.getCommand().equals("null")) {
									
									String wakeLockStringForPOA = nextAvailablePOA.getCommand();

									// Must run before createNotification: when the activity is not
									// active it sets the one-shot flag that forces the following
									// notification to show.
									createWakeLock(wakeLockStringForPOA);
									createNotification(activity
												.getString(R.string.attention)
												+ "!", nextAvailablePOA.getCommand(), NOTIFICATION_ID);
									
									// Closing a visible dialog resets TalkBack, which blocks this
									// thread for SLEEPTIME_BECAUSE_OF_POI_DIALOG ms.
									closeDialog();
									
									createAttentionDialog(nextAvailablePOA);
								} else {
									Log.d(TAG, "The POA has no or null text. Therefore no dialog is shown");
								}
							} else {
								// POI
								for (POI poi : route.getPois()) {
									if (poi_id == poi.getUid()) {
										
										// define vibration pattern
										// first element in array = delay, second = on, third = off, ... so it starts with a delay of 0, then vibrates for 100 milli seconds and is off for 300 milli seconds
					            		long[] pattern_poi = {0, length_of_vibration, gap, length_of_vibration, gap, length_of_vibration};

					            		// vibrates the device
					            		vibrator.vibrate(pattern_poi, -1);

										// Spoken text: the appeared prefix, the POI name, the
										// waypoint command and the POI description.
										String wakeLockStringForTTS = activity.getString(R.string.poi_appeared) + " " + poi.getName() + ". " + nextAvailablePOA.getCommand() + ". " + poi.getDescription();
										
										createWakeLock(wakeLockStringForTTS);
										createNotification(poi.getName(), nextAvailablePOA.getCommand(), NOTIFICATION_ID);
										
										closeDialog();
										
										poiDetailDialog = new POIDetailDialog(activity, poi, this, mSensorManager, nextAvailablePOA.getCommand());
										poiDetailThread = new PoiDetailDialogThread(poiDetailDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										
										oldPOIs.add(poi);

										Log.d(TAG,"onLocationChanged -> send POI_PASSED_ACTION broadcast");
										Intent passedPoi = new Intent("de.belsanex.g4b.poi_passed");
										passedPoi.putExtra("poi", poi);
										activity.sendBroadcast(passedPoi);
									}
								}
							}
							// The reached waypoint moves to the old list and every equal entry is
							// removed from the active list, so it cannot trigger again until
							// tracking or simulation restores it.
							route.getOldWayPoints().add(nextAvailablePOA);
							route.getWayPoints().removeAll(route.getOldWayPoints());
						} else {
							Log.d(TAG, "Distanz zum POA ist zu gross");
						}
					} else {
						Log.d(TAG, "WayPoints sind noch leer");
					}
				} else {
					Log.d(TAG, "User is too far away from the route. Therefore the position is not matched");
					
					// The far-away dialog is created only once while the user stays off route; it
					// becomes null again when it is closed or cancelled.
					if (progressDialogBecauseOfUserDistance == null) {
						closeAllDialogs();
						
						createProgressDialogBecauseOfUserDistance();
						progressDialogBecauseOfUserDistance.show();
					}
					
					Log.d(TAG, "onLocationChanged -> send NEW_POSITION broadcast");
					Intent newPositionIntent = new Intent("de.belsanex.g4b.new_position_far_away");
					// Off route, the raw fix is published, since there is no matched position.
					CurrentLocation.setLocation(location);
					activity.sendBroadcast(newPositionIntent);
				}
			} else {
				
				// The positioning dialog may have been dismissed and nulled; then a fresh one is
				// built.
				if (progressDialogForPositioning != null && progressDialogForPositioning.isShowing()) {
					Log.d(TAG, "Updating progressDialogForPositioning");
					progressDialogForPositioning.setMessage(activity.getString((R.string.positioning_works_but)) + " " + location.getAccuracy() + " " + activity.getString(R.string.meter) + ".");
				} else {
					Log.d(TAG, "Creating progressDialogForPositioning");
					Log.d(TAG, "The accuracy is not good enough: "
							+ location.getAccuracy());
					// Also nulls the old positioning dialog, so the new one replaces it.
					closeAllDialogs();
					
					createProgressDialogForPositioning();
					progressDialogForPositioning.show();
				}
				Log.d(TAG, "The accuracy is not good enough: "
						+ location.getAccuracy());
			}
		}
	}
	
	/**
	 * Closes all open dialogs.
	 */
	private void closeAllDialogs() {
		if (progressDialogBecauseOfUserDistance != null) {
			progressDialogBecauseOfUserDistance.dismiss();
			progressDialogBecauseOfUserDistance = null;
		}
		if (progressDialogForPositioning != null) {
			progressDialogForPositioning.dismiss();
			progressDialogForPositioning = null;
		}
	}
	
	private void createProgressDialogBecauseOfUserDistance() {
		progressDialogBecauseOfUserDistance =new ProgressDialog(activity);
		progressDialogBecauseOfUserDistance.setTitle(activity
				.getString(R.string.no_positioning_available_title));
		progressDialogBecauseOfUserDistance.setMessage(activity
				.getString(R.string.user_far_away));
		progressDialogBecauseOfUserDistance.setCancelable(true);
		progressDialogBecauseOfUserDistance.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// Nulls the field so the next off-route fix builds and shows a new dialog.
				progressDialogBecauseOfUserDistance = null;
				activity.sendBroadcast(new Intent("de.belsanex.g4b.navigation_should_end"));
			}
		});
	}
	
	/**
	 * Removes the notification.
	 */
	public void removeNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(ns);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Creates a notification on the notification bar.
	 * 
	 * @param notificationTitle - the title of the notification
	 * @param notificationText - the text of the notification
	 * @param uid - the ID of the notification
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(String notificationTitle, String notificationText, int uid) {
		// look up the notification manager service
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// The system notification icon. To use icons instead of text for the same event
		int iconNotification = R.drawable.launcher;
		
		// The message to display in the notification bar
		CharSequence tickerText = notificationText;

		// the time when the notification was triggered
		long when = System.currentTimeMillis();

		// declare the notification object
		Notification n = new Notification(iconNotification, tickerText, when);

		// this is the intent that is supposed to be fired when the notification is clicked on
		Intent intent;
		// The tap target depends on Config.FULLSCREENMODE.
		if (!Config.FULLSCREENMODE) {
			intent = new Intent(activity, TabHostRouteDetail.class);
		} else {
			intent = new Intent(activity, TourGuideOSMActivity.class);
		}

		// The flags are set before the pending intent copies the intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingintent = PendingIntent.getActivity(activity, 0, intent, 0);

		// title text and content text
		CharSequence contentTitle = notificationTitle;
		CharSequence contentText = notificationText;

		// fill in the latest event info and issue the notification
		n.setLatestEventInfo(activity, contentTitle, contentText, pendingintent);
		// Tapping the notification removes it.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(uid, n);
	}
	
	/**
	 * Shows a notification in the notification bar again. 
	 * Decides based on activity state to show a notification alert.
	 * 
	 * @param notificationTitle The title of the notification.
	 * @param notificationText The text of the notification.
	 * @param uid The Unique ID of this notification.
	 */
	private void createNotification(String notificationTitle, String notificationText, int uid) {
		// create notification if CreateNotification is true
		if (createNotification) {
			//show notification bar
			showNotification(notificationTitle, notificationText, uid);
			// The flag is one-shot and applies only to the next notification.
			createNotification = false;
		} else {
			// the ordinary way -> create notification only if App is closed
			// and TalkBack is not active
			if (!ActivityUtilities.isActivityActive()) {
				// Without the flag, a notification appears only when no activity is active and
				// TalkBack is off.
				if (!ActivityUtilities.isTalkbackActive(activity)) {
					showNotification(notificationTitle, notificationText, uid);
				}
			}
		}
	}
	
	/**
	 * Creates the wakelock if it's needed.
	 * Decides based on activity state to acquire a WakeLock.
	 * 
	 * @param wakeLockStringForTTS The string which have to be spoken.
	 */
	private void createWakeLock(String wakeLockStringForTTS) {
		// skip if we have a call going on
		if (!ActivityUtilities.isPhoneCall()) {
			// get the PowerManager instance
			PowerManager localPowerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);;
			
			// if we currently have an open activity
			if (ActivityUtilities.isActivityActive()) {
				
				// the user doesn't use TalkBack
				if (!ActivityUtilities.isTalkbackActive(activity)) {
					// With an active activity, nothing is spoken if TalkBack is on, or if the
					// screen is on and TTS mode is off.
					if (localPowerManager.isScreenOn()
							&& !ActivityUtilities.isTTSModeActive(activity)) {
						Log.d(TAG, "Screen is on. Therefore no wakelock is aquired");
					} else {
						//acquire a wakeLock
						Thread speechThread = executeWakeLock(wakeLockStringForTTS, localPowerManager);
						speechThread.start();
					}
				}
			} else {
				// Set Flag to show notification as application is closed
				createNotification = true;
				
				// restart TalkBack
				resetTalkBack();
				
				//acquire a wakeLock
				Thread speechThread = executeWakeLock(wakeLockStringForTTS, localPowerManager);
				speechThread.start();
			}
		}
	}
	
	/**
	 * Executes the WakeLock.
	 * 
	 * @param wakeLockStringForTTS Localized TTS string of POI
	 * @param powerManager The PowerManager instance
	 * @return the thread
	 */
	private Thread executeWakeLock(final String wakeLockStringForTTS, PowerManager powerManager) {
		// The full wake lock is taken on the calling thread before the speech thread starts.
		// speak() only queues the text, so the lock is released once the request is queued, not
		// when speech ends.
		final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TextToSpeech");
		wakeLock.acquire();
		Log.d(TAG, "WakeLock activated");
		Thread speechThread = new Thread(new Runnable() {
			public void run() {
				if (textToSpeech != null) {
					// QUEUE_FLUSH drops any utterance still pending.
					textToSpeech.speak(wakeLockStringForTTS,
							TextToSpeech.QUEUE_FLUSH, null);
				}
				wakeLock.release();
			}
		});
		return speechThread;
	}
    
    /**
     * Creates the POA Dialog which contains information about the next POA.
     * 
     * @param nextAvailablePOA	A POA which is the next WayPoint for the user. The user is less than 40 m away from this POA.
     */
    private void createAttentionDialog(WayPoint nextAvailablePOA) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.attention);
		builder.setMessage(nextAvailablePOA.getCommand());
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// The reference is kept so closeDialog and cancelThreadsAndDialogs can cancel it later.
		dialogForPOAAttention = builder.create();
		dialogForPOAAttention.show();
    }
	
	/**
	 * Starts a simulation for the defined route.
	 */
	public void startSimulation() {
		// Restores passed waypoints so the simulation runs over the whole route.
		route.getWayPoints().addAll(0, route.getOldWayPoints());
		route.getOldWayPoints().clear();

		asyncTaskForSimulation = (SimulationThread) new SimulationThread(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		
		if (asyncTaskForSimulation != null) {
			Log.d(TAG, "!= null");
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i(TAG, provider + " has been disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i(TAG, provider + " has been enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i(TAG, provider + " on Status changed. Status:" + status);
	}

	/**
	 * @return the simulation thread
	 */
	public SimulationThread getAsyncTaskForSimulation() {
		return asyncTaskForSimulation;
	}

	public AsyncTask<Object, Object, Object> getPoiDetailThread() {
		return poiDetailThread;
	}
	
	/**
	 * @param dialogPOI the dialogPOI
	 */
	public void setPoiDetailDialog(POIDetailDialog dialogPOI) {
		this.poiDetailDialog = dialogPOI;
	}

	/**
	 * @return the dialogPOI
	 */
	public POIDetailDialog getPoiDetailDialog() {
		return poiDetailDialog;
	}

	public void setDialogDismissed(boolean isDialogDismissed) {
		this.isDialogDismissed = isDialogDismissed;
	}

	public boolean isDialogDismissed() {
		return isDialogDismissed;
	}

	public void stopSimulation() {
		Log.i(TAG, "Stop simulation thread");
		
		if (asyncTaskForSimulation != null) {
			// Clears the running flag before cancelling, then drops the reference so a repeated
			// stop does nothing.
			asyncTaskForSimulation.setRunning(false);
			asyncTaskForSimulation.cancel(true);
			asyncTaskForSimulation = null;
		}
		removeNotification();
	}
	
	public void setLocationManager(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public void setDialogForPOAAttention(AlertDialog dialogForPOAAttention) {
		this.dialogForPOAAttention = dialogForPOAAttention;
	}

	public AlertDialog getDialogForPOAAttention() {
		return dialogForPOAAttention;
	}

	public TextToSpeech getTextToSpeech() {
		return textToSpeech;
	}
	
	/**
	 * Stops the TTS.
	 */
	private void stopTTS() {
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
	}
	
	/**
	 * Closes an open POI or POA dialog and resets TalkBack if one was open.
	 */
	private void closeDialog() {
		boolean restart = false;
		
		// restart TalkBack if the POA dialog is open
		if (dialogForPOAAttention != null && dialogForPOAAttention.isShowing()) {
			dialogForPOAAttention.cancel();
			restart = true;
		}
		
		if (poiDetailDialog != null && poiDetailDialog.isShowing()) {
			poiDetailDialog.dismiss();
			restart = true;
		}
		
		// TalkBack is reset only if a dialog was actually visible, which avoids the sleep
		// otherwise.
		if (restart) {
			resetTalkBack();
		}
	}
	
	/**
	 * Restarts TalkBack by sending a broadcast intent.
	 */
	private void resetTalkBack() {
		Intent i = new Intent(ACTION_RESET_TALKBACK_COMMAND);
		activity.sendBroadcast(i);
		
		// sleep some ms so TalkBack can restart
		try {
			// Blocks the calling thread for 1000 ms.
			Thread.sleep(SLEEPTIME_BECAUSE_OF_POI_DIALOG);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
