/*
 * Robolectric tests for walking a route from its detail host. setUp opens a route by tapping its
 * row in the route list. Each test then taps the host's start button and feeds GPS fixes through
 * the shadow location manager. It checks what the positioning dialogs, the map tab's marker and
 * panel, the POI list, speech, vibration, dialogs and notifications show. The fix helper advances
 * one shared nanosecond clock, so every fed fix counts as new. Most steps are followed by
 * TestSupport.settle or await, because the app's reaction to a click or fix is not always finished
 * when the call returns.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.dialog.POIDetailDialog;
import de.belsanex.g4b.listener.NearestPoiLocationListener;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.haptimap.bearing.GeigerSoundActivity;
import de.belsanex.haptimap.bearing.pojo.BPOI;

/**
 * Walking a route. Route 2 of the server replacement ("Vom Markt zum Osthofentor", 0.84 km,
 * straight) is opened from the list; its first action button starts each job. GPS fixes are fed
 * through the location manager; the simulation walks the track by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteWalkTest {

	/**
	 * Indices of the host's tabs: the walk switches to POIS, and MAP is the map tab read through
	 * TestSupport.tab.
	 */
	private static final int POIS = 1, MAP = 2;
	/** On the track at 187 m; the alert point "Treppe" (282 m) and POI 10 (457 m) are farther than 40 m. */
	private static final double[] ON_ROUTE = {51.573, 8.1082};
	/** On the track at 259 m: 23 m before the alert point "Treppe". */
	private static final double[] NEAR_ALERT = {51.5736, 8.108575};
	/** On the track at 430 m: 26 m before POI 10, the Wiesenkirche. */
	private static final double[] NEAR_POI = {51.575066, 8.109232};
	/** On the track at 792 m, between the last alert point and the gate (POI 11), 45 m from each. */
	private static final double[] NEAR_THE_GATE = {51.57634, 8.11384};
	/** Beside the track's stretch from 51.573, 8.1082 to 51.5738, 8.1087, square to it in degrees, about 8 m off ... */
	private static final double[] BESIDE_THE_TRACK = {51.57335, 8.1083075};
	/** ... from this point of it. */
	private static final double[] ITS_FOOT = {51.5733, 8.1083875};
	/** Half a kilometre south-west of the market. */
	private static final double[] OFF_ROUTE = {51.570, 8.100};

	private Application app;
	/**
	 * Kept so tests can drive the host's lifecycle, e.g. pause and stop to leave the screen, or
	 * restart and resume to return.
	 */
	private ActivityController<TabHostRouteDetail> controller;
	private TabHostRouteDetail host;
	private LocationManager locations;
	private SensorManager sensors;
	/**
	 * Elapsed-realtime clock of fed fixes; JUnit makes a new instance per test, so it starts at
	 * zero in each test.
	 */
	private long fixNanos;

	@Before
	public void setUp() {
		TestSupport.freshApp();
		// Starts each test with the static phone-call flag off, whatever an earlier test in the
		// same JVM left there.
		ActivityUtilities.setPhoneCall(false);
		app = RuntimeEnvironment.getApplication();
		openRouteFromList(2);
		locations = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
		// Fixes from simulateLocation reach listeners registered for GPS; the shadow reports that
		// provider as on.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
		// Without this sensor, getDefaultSensor in shake finds nothing, and the host has no
		// accelerometer to register its shake listener on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	// ---- navigation ----

	@Test
	public void navigation_positionsUntilAFixIsAccurate_thenMarkerPanelAndPoiListFollow_theButtonEndsIt() {
		// The map tab is taken before the walk, and its marker and route panel are read from this
		// instance afterwards.
		TourGuideOSMActivity map = TestSupport.tab(host, MAP);
		NearestPoiLocationListener listener = startWalk();
		// Drawables are compared by ConstantState, because each getDrawable call returns a new
		// Drawable while those of one resource share that state.
		assertSame(drawable(R.drawable.pause_route_button), ((ImageButton) button()).getDrawable().getConstantState());
		assertEquals(POIS, host.getTabHost().getCurrentTab());
		ListPOIActivity pois = (ListPOIActivity) host.getLocalActivityManager().getCurrentActivity();
		ProgressDialog positioning = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.no_positioning_available_title), shadowOf(positioning).getTitle().toString());

		// A 100 m fix leaves the positioning dialog up and only puts the accuracy into its
		// message; a float accuracy of 100 prints as "100.0".
		fix(new double[] {51.5728, 8.1080}, 100);
		assertTrue(positioning.isShowing());
		assertEquals(app.getString(R.string.positioning_works_but) + " 100.0 " + app.getString(R.string.meter) + ".",
				shadowOf(positioning).getMessage().toString());

		// A 10 m fix is accurate enough. The dialog closes and a toast reports the accuracy,
		// without the trailing period of the dialog's message.
		fix(ON_ROUTE, 10);
		assertFalse(positioning.isShowing());
		assertEquals(app.getString(R.string.acurracy_good) + " 10.0 " + app.getString(R.string.meter),
				ShadowToast.getTextOfLatestToast());
		OverlayItem me = positionMarker(map.getOpenStreetMapView());
		// E6 coordinates divided by 1E6 give degrees; 1E-5 degrees of latitude is about a metre.
		assertEquals(ON_ROUTE[0], me.getPoint().getLatitudeE6() / 1E6, 1E-5);
		assertEquals(ON_ROUTE[1], me.getPoint().getLongitudeE6() / 1E6, 1E-5);
		// The panel shows the position along the track, 187 m of the route's 0.84 km.
		assertEquals("187 m", text(map, R.id.routeinformation_current));
		assertEquals("0.84 km", text(map, R.id.routeinformation_length));
		// Distance to the next POI, POI 10, which the constants put at about 457 − 187 = 270 m;
		// the shown value is 269 m.
		assertEquals("269 m", text(map, R.id.routeinformation_nextpoi_text));
		// The next-POI text carries the POI object as its view tag, so its uid can be checked.
		assertEquals(10, ((POI) map.findViewById(R.id.routeinformation_nextpoi_text).getTag()).getUid());
		assertEquals("Wiesenkirche", pois.getAdapter().getItem(0).getName());
		assertNull("no alert farther than 40 m", listener.getDialogForPOAAttention());

		// At 792 m the walker has passed POI 10 (457 m) and is 45 m from the gate, so the gate
		// moves to the top of the list.
		fix(NEAR_THE_GATE, 10);
		assertEquals("the list re-sorts: the gate comes first", "Osthofentor", pois.getAdapter().getItem(0).getName());

		// a fix beside a sloped stretch is put at the foot of the perpendicular
		fix(BESIDE_THE_TRACK, 10);
		// The marker is looked up again instead of reusing the earlier item.
		me = positionMarker(map.getOpenStreetMapView());
		assertEquals(ITS_FOOT[0], me.getPoint().getLatitudeE6() / 1E6, 1E-5);
		assertEquals(ITS_FOOT[1], me.getPoint().getLongitudeE6() / 1E6, 1E-5);

		// a navigator broadcast that comes again leaves one panel, which the end removes
		app.sendBroadcast(new Intent("de.belsanex.g4b.navigator"));
		// Gives the duplicate broadcast time to be delivered before the stop.
		TestSupport.settle(50);
		// A tap during navigation ends it: the listener is dropped, the button shows start again,
		// and GPS updates are removed.
		button().performClick();
		TestSupport.settle(100);
		assertNull(host.getNearestPoiLocationListener());
		assertSame(drawable(R.drawable.start_route), ((ImageButton) button()).getDrawable().getConstantState());
		assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(listener));
		// findViewById returns null once the panel's views have left the map's hierarchy.
		assertNull("the route panel is gone", map.findViewById(R.id.routeinformation_current));
	}

	@Test
	public void navigationStoppedBeforeAnyFix_endsOnce_andCanStartAgain() {
		// Before any fix, the latest dialog is the positioning dialog opened by the start.
		startWalk();
		ProgressDialog positioning = (ProgressDialog) ShadowDialog.getLatestDialog();
		// the stop cancels the positioning dialog, which asks for the end once more
		button().performClick();
		TestSupport.settle(100);
		assertFalse(positioning.isShowing());
		assertNull(host.getNearestPoiLocationListener());
		assertSame(drawable(R.drawable.start_route), ((ImageButton) button()).getDrawable().getConstantState());

		// A second start yields a listener and a showing dialog, so the first stop left nothing
		// behind that blocks a restart.
		assertNotNull(startWalk());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void offTheRoute_theFarAwayDialogShows_untilAFixIsBackOnIt() {
		startWalk();
		// The 10 m fix passes the accuracy check, but half a kilometre off the track a new dialog
		// with the far-away message becomes the latest.
		fix(OFF_ROUTE, 10);
		ProgressDialog farAway = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(farAway.isShowing());
		assertEquals(app.getString(R.string.user_far_away), shadowOf(farAway).getMessage().toString());

		// One fix back on the track is enough to close it.
		fix(ON_ROUTE, 10);
		assertFalse(farAway.isShowing());
	}

	@Test
	public void nearAnAlertPoint_vibratesSpeaksAndWarns_nearAPoi_announcesItAndShowsItsDialog() {
		NearestPoiLocationListener listener = startWalk();
		// Taken after the start, so it is the engine created last, from which the walk's speech is
		// read.
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		Vibrator vibrator = (Vibrator) host.getSystemService(Context.VIBRATOR_SERVICE);

		fix(NEAR_ALERT, 10);
		String stairs = "Vorsicht, fünf Stufen abwärts, Handlauf rechts.";
		// Vibrator patterns alternate off and on durations starting with off: no delay, then two
		// 100 ms pulses 300 ms apart. Near a POI a third pulse follows.
		assertArrayEquals(new long[] {0, 100, 300, 100}, shadowOf(vibrator).getPattern());
		// Speech is polled with await, because it is not always spoken within the fix's settle.
		TestSupport.await(() -> stairs.equals(shadowOf(speech).getLastSpokenText()));
		AlertDialog attention = listener.getDialogForPOAAttention();
		assertTrue(attention.isShowing());
		assertEquals(app.getString(R.string.attention), shadowOf(attention).getTitle().toString());
		assertEquals(stairs, shadowOf(attention).getMessage().toString());

		fix(NEAR_POI, 10);
		String command = "Die Wiesenkirche liegt links. Weiter geradeaus.";
		String description = "Gotische Hallenkirche St. Maria zur Wiese mit zwei Türmen aus grünem Sandstein.";
		assertArrayEquals(new long[] {0, 100, 300, 100, 300, 100}, shadowOf(vibrator).getPattern());
		// The announcement joins the poi_appeared text with the name, then the command and the
		// description, separated by ". ".
		TestSupport.await(() -> (app.getString(R.string.poi_appeared) + " Wiesenkirche. " + command + ". " + description)
				.equals(shadowOf(speech).getLastSpokenText()));
		// The POI's arrival closes the alert's attention dialog.
		assertFalse(attention.isShowing());
		POIDetailDialog poiDialog = listener.getPoiDetailDialog();
		assertTrue(poiDialog.isShowing());
		assertEquals("Wiesenkirche", text(poiDialog, R.id.poiTitleText));
		// In the dialog, the command and description are separated by one blank line instead of ".
		// ".
		assertEquals(command + "\n\n" + description, text(poiDialog, R.id.poiText));
		assertNotNull(((ImageView) poiDialog.findViewById(R.id.poiImage)).getDrawable());
	}

	@Test
	public void thePoiDialog_closesByItselfAfterItsTime() {
		NearestPoiLocationListener listener = startWalk();
		// Read before the fix, so the dialog's time is measured from no later than its opening.
		long start = System.currentTimeMillis();
		fix(NEAR_POI, 10);
		POIDetailDialog poiDialog = listener.getPoiDetailDialog();
		// Sleeps until 5 s before the dialog's maximum time, counted from start.
		TestSupport.settle(start + Config.MAXTIME_FOR_POI_DIALOG - 5000 - System.currentTimeMillis());
		assertTrue("still open 5 s before its time", poiDialog.isShowing());
		// Waits up to 20 s for the dialog to close on its own.
		TestSupport.await(() -> !poiDialog.isShowing(), 20000);
		assertTrue(System.currentTimeMillis() - start >= Config.MAXTIME_FOR_POI_DIALOG);
	}

	@Test
	public void aShake_stopsTheSpeechAndClosesTheAttentionDialog() {
		TextToSpeech hostSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The shadow never calls the init listener by itself, so success is reported to the host's
		// engine by hand.
		shadowOf(hostSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		NearestPoiLocationListener listener = startWalk();
		// A first shake with nothing showing leaves the speech running.
		shake(1);
		fix(NEAR_ALERT, 10);
		assertTrue(listener.getDialogForPOAAttention().isShowing());
		assertFalse(shadowOf(listener.getTextToSpeech()).isStopped());

		// One second later a second shake closes the attention dialog and stops the speech.
		shake(2);
		assertFalse(listener.getDialogForPOAAttention().isShowing());
		assertTrue(shadowOf(listener.getTextToSpeech()).isStopped());

		// a return to the screen replaces its engine and its shake listener
		controller.pause().stop().restart().resume();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertTrue(shadowOf(hostSpeech).isShutdown());
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	private void shake(int second) {
		// Timestamps are in nanoseconds, so shake(2) stamps 2_000_000_000. Each axis reads 20
		// m/s², a magnitude of about 34.6 m/s², far above gravity's 9.81.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(second * 1_000_000_000L)
				.setValues(new float[] {20f, 20f, 20f}).build());
	}

	@Test
	public void whileThePhoneRings_nothingIsSpoken_butTheAlertStillShows() {
		TelephonyManager phone = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The ringing state alone must shut the host's engine, read through reflection from its
		// private field "textToSpeech".
		assertTrue("the screen's engine is stopped", shadowOf((TextToSpeech) ReflectionHelpers.getField(host, "textToSpeech")).isShutdown());
		NearestPoiLocationListener listener = startWalk();
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		fix(NEAR_ALERT, 10);
		assertTrue(listener.getDialogForPOAAttention().isShowing());
		// After 300 ms nothing has been spoken, though the attention dialog shows.
		TestSupport.settle(300);
		assertNull(shadowOf(speech).getLastSpokenText());
	}

	@Test
	public void anAlertWhileNoScreenOfTheAppIsInFront_comesAsANotificationAndIsSpoken() {
		startWalk();
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Pause and stop leave no screen of the app in front, so the alert must come as a
		// notification.
		controller.pause().stop();
		fix(NEAR_ALERT, 10);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification, whose ticker text is the alert's spoken sentence.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("Vorsicht, fünf Stufen abwärts, Handlauf rechts.",
				shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
		TestSupport.await(() -> shadowOf(speech).getLastSpokenText() != null);
	}

	// ---- simulation, back, the POI dialog's buttons ----

	@Test
	public void simulation_asksFirst_walksTheTrackOnTheMap_backOnlyWarns_theButtonAsksToStop() {
		// commit writes synchronously, so the preference is set before the click reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("simulationmode", true).commit();
		button().performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.simulation_of_the_route), shadowOf(ask).getMessage().toString());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		// Confirming the simulation switches to the map tab, not the POI list as navigation does.
		assertEquals(MAP, host.getTabHost().getCurrentTab());
		TourGuideOSMActivity map = (TourGuideOSMActivity) host.getLocalActivityManager().getCurrentActivity();
		Route route = CurrentRoute.getRoute();
		// Without any fix fed, the marker must come within 1 m of the first and then the second
		// track point, so the simulation moves it along the track.
		for (int step = 0; step < 2; step++) {
			GeoPoint point = route.getTrackPoints().get(step).getPoint();
			TestSupport.await(() -> positionMarker(map.getOpenStreetMapView()) != null
					&& positionMarker(map.getOpenStreetMapView()).getPoint().distanceTo(point) < 1);
		}

		// Back during the simulation only shows a warning and leaves the host open.
		host.getLocalActivityManager().getCurrentActivity().onBackPressed();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.simulation_of_the_route_attention), shadowOf(warning).getMessage().toString());
		assertFalse(host.isFinishing());

		// Kept before the stop, because the host's reference is cleared by it.
		NearestPoiLocationListener listener = host.getNearestPoiLocationListener();
		button().performClick();
		AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.simulation_of_the_route_stop), shadowOf(stop).getMessage().toString());
		click(stop, DialogInterface.BUTTON_POSITIVE);
		// Stopping also clears the simulation's task on the listener.
		assertNull(listener.getAsyncTaskForSimulation());
		assertNull(host.getNearestPoiLocationListener());
		assertNull("the marker is gone", positionMarker(map.getOpenStreetMapView()));
	}

	@Test
	public void thePoiDialogsButtons_detailsOpensThePoi_continueClosesIt_directionStartsTheBearing() {
		// the map tab is not shown before the walk: the navigation creates it for its broadcasts
		NearestPoiLocationListener listener = startWalk();
		fix(NEAR_POI, 10);
		POIDetailDialog poiDialog = listener.getPoiDetailDialog();

		// Details closes the dialog and opens the POI's detail host, with the POI passed under the
		// "poi" extra.
		poiDialog.findViewById(R.id.poiDialogDetails).performClick();
		assertFalse(poiDialog.isShowing());
		Intent detail = TestSupport.awaitStarted();
		assertEquals(TabHostPoiDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(10, ((POI) detail.getSerializableExtra("poi")).getUid());

		// Shown again by hand, because each button closes the dialog.
		poiDialog.show();
		poiDialog.findViewById(R.id.poiDialogContinue).performClick();
		assertFalse(poiDialog.isShowing());

		poiDialog.show();
		poiDialog.findViewById(R.id.poiDialogDirection).performClick();
		Intent bearing = TestSupport.awaitStarted();
		assertEquals(GeigerSoundActivity.class.getName(), bearing.getComponent().getClassName());
		// The bearing screen receives the POI as a BPOI destination; 51.5753 is the latitude the
		// test expects for it.
		assertEquals(51.5753, ((BPOI) bearing.getSerializableExtra("destination")).getLat(), 1E-6);

		TourGuideOSMActivity map = TestSupport.tab(host, MAP);
		// The map tab, created by the navigation, still shows the last fix's 430 m after the
		// dialog's buttons.
		assertEquals("430 m", text(map, R.id.routeinformation_current));
	}

	// ---- helpers ----

	/** Opens the route at the list's position (1 is the first row) by a tap on its row. */
	private void openRouteFromList(int position) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, ListRoutenActivity.class.getName());
		ListRoutenActivity list = Robolectric.buildActivity(ListRoutenActivity.class, launcher).setup().get();
		// The list fills in later, so the test waits until a row exists at index position before
		// tapping it.
		TestSupport.await(() -> list.getListView().getCount() > position);
		// Builds the list's row views, so that getChildAt returns a row to click.
		shadowOf(list.getListView()).populateItems();
		list.getListView().getChildAt(position).performClick();
		// The intent the list started builds the host; setup takes it through create, start and
		// resume.
		controller = Robolectric.buildActivity(TabHostRouteDetail.class, shadowOf(list).getNextStartedActivity()).setup();
		host = controller.get();
		// Waits until the current route is loaded, with the row position as its uid: opening
		// position 2 expects uid "2".
		TestSupport.await(() -> CurrentRoute.hasInstance() && CurrentRoute.getRoute().getUid().equals(String.valueOf(position)));
	}

	/** Starts the navigation with the route's first action button. */
	private NearestPoiLocationListener startWalk() {
		button().performClick();
		// Gives the start time to register the listener before it is read.
		TestSupport.settle(200);
		return host.getNearestPoiLocationListener();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Lets the dialog's button handler and what it starts run.
		TestSupport.settle(100);
	}

	private View button() {
		return host.findViewById(R.id.start_route_button_element);
	}

	/** Feeds a GPS fix five seconds after the one before, as the listener asks for at most one each 3 s. */
	private void fix(double[] at, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(at[0]);
		fix.setLongitude(at[1]);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		// The clock advances before it is assigned: the first fix is at 5 s and the second at 10
		// s, always more than 3 s apart.
		fix.setElapsedRealtimeNanos(fixNanos += 5_000_000_000L);
		shadowOf(locations).simulateLocation(fix);
		// Lets the listener handle the fix before the next assertion.
		TestSupport.settle(100);
	}

	/** The map's marker of one's own position, or null. */
	private static OverlayItem positionMarker(MapView mapView) {
		// The marker is the single item of an icon overlay titled "simulated location", in
		// navigation as well as in simulation.
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) overlay).size() == 1) {
				OverlayItem item = (OverlayItem) ((ItemizedIconOverlay<?>) overlay).getItem(0);
				if ("simulated location".equals(item.getTitle())) {
					return item;
				}
			}
		}
		// Null once the walk has ended and the marker's overlay is gone.
		return null;
	}

	private Object drawable(int id) {
		// Returns the constant state, for the comparisons described at the button's drawable
		// checks.
		return app.getResources().getDrawable(id).getConstantState();
	}

	private static String text(Activity activity, int id) {
		// Throws if the id is missing or its view is not a TextView, so a wrong id fails the test
		// at once.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		// The same lookup for a dialog's views, e.g. the POI dialog's title and text.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
