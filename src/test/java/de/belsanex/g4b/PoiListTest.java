/*
 * Drives the POI list screen under Robolectric. Each test builds TabHostPoiList from a launcher
 * intent through start(), then feeds locations through the shadow location manager. It reads the
 * results back from the list tab (index 1) and the map tab (index 0) through their adapters, views
 * and overlays. setUp resets the app with TestSupport.freshApp and keeps the location manager's
 * shadow in a field that the location helpers share. Because POI loads finish asynchronously, the
 * polling helpers settle the main looper in 20 ms steps for up to 250 rounds; several of them are
 * static and package-visible.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.stubs.StubServers;

/** The POI list and map (TabHostPoiList from its launcher entry) and the POI search. */
@RunWith(RobolectricTestRunner.class)
public class PoiListTest {

	/** Near the Großer Teich, and near the Osthofentor, about 950 m apart. */
	private static final double[] AT_TEICH = { 51.5702, 8.1043 };
	/**
	 * Test positions as {latitude, longitude}; at() turns either into a GPS location, and moving
	 * from the first to the second reverses the POI order in the first test.
	 */
	private static final double[] AT_OSTHOFENTOR = { 51.5762, 8.1140 };

	private Context app;
	/**
	 * The shadow of the application's location manager: tests set last-known locations and
	 * simulate updates through it, and hasPoiListRequest reads its registered requests.
	 */
	private ShadowLocationManager locations;

	@Before
	public void setUp() {
		// Runs first, so the application and the shadow below are taken from the state that
		// freshApp leaves.
		TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void listAndMapShowThePoisNearestFirstAndFollowTheUser() {
		// Set before start(), so the screens see it while they are created; the map then centres
		// here at zoom 10, against zoom 9 on a fixed point when no location is known.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(AT_TEICH));
		ActivityController<TabHostPoiList> host = start();
		// waitForRows polls until the adapter holds all six POIs, or fails after about 5 s.
		ListPOIActivity list = TestSupport.tab(host.get(), 1);
		waitForRows(list, 6);

		TourGuideOSMActivity map = TestSupport.tab(host.get(), 0);
		MapView mapView = map.getOpenStreetMapView();
		assertEquals(10, mapView.getZoomLevel());
		// The centre comes in microdegrees, hence the division by 1E6 and a tolerance of 0.001
		// degree.
		assertEquals(AT_TEICH[0], mapView.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		assertEquals(AT_TEICH[1], mapView.getMapCenter().getLongitudeE6() / 1E6, 0.001);
		// markers() counts the first itemized overlay that has more than one item, so this asserts
		// one marker per POI.
		assertEquals(6, markers(mapView));

		TestSupport.tab(host.get(), 1);
		// A live update at the same spot; after settling for 200 ms the list is ordered nearest
		// first, so the Großer Teich leads.
		locations.simulateLocation(at(AT_TEICH));
		TestSupport.settle(200);
		assertEquals(Arrays.asList("Großer Teich", "Rathaus Soest", "St. Petri", "St.-Patrokli-Dom",
				"Wiesenkirche", "Osthofentor"), names(list));
		// Near rows show whole metres, such as "120 m", and the farthest switches to kilometres
		// with an optional comma decimal, such as "1 km" or "1,02 km".
		assertTrue(distance(list, 0), distance(list, 0).matches("\\d+ m"));
		assertTrue(distance(list, 5), distance(list, 5).matches("1(,\\d+)? km"));

		// Advances the main looper past twice the configured update interval, so the next location
		// arrives after that interval has run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * Config.POI_LIST_UPDATE_TIME));
		// About 950 m away, at the Osthofentor, the order reverses: the former last POI becomes
		// the nearest.
		locations.simulateLocation(at(AT_OSTHOFENTOR));
		TestSupport.settle(200);
		assertEquals(Arrays.asList("Osthofentor", "Wiesenkirche", "St.-Patrokli-Dom", "St. Petri",
				"Rathaus Soest", "Großer Teich"), names(list));
	}

	@Test
	public void positionUpdatesRunWhileTheListRunsAtTheConfiguredRate() {
		ActivityController<TabHostPoiList> host = start();
		// A request only counts when it is on the GPS provider with both the configured interval
		// and the configured minimum distance.
		assertTrue(hasPoiListRequest());

		// Pausing and stopping the host must remove that request again.
		host.pause().stop();
		assertFalse(hasPoiListRequest());
	}

	@Test
	public void withoutALocationTheMapShowsTheFixedPoint() {
		// No last-known location is set, so the map falls back to the fixed point at zoom 9.
		ActivityController<TabHostPoiList> host = start();
		MapView mapView = ((TourGuideOSMActivity) TestSupport.tab(host.get(), 0)).getOpenStreetMapView();
		assertEquals(9, mapView.getZoomLevel());
		assertEquals(51.570135, mapView.getMapCenter().getLatitudeE6() / 1E6, 0.001);
		assertEquals(8.108312, mapView.getMapCenter().getLongitudeE6() / 1E6, 0.001);
	}

	@Test
	public void withoutPoisADialogSaysSoAndTheScreenCloses() {
		// Stopping the content server makes the POI load fail; the finally block restarts it even
		// when an assertion fails, since setUp does not.
		StubServers.stopContent();
		try {
			ActivityController<TabHostPoiList> host = start();
			AlertDialog dialog = waitForAlert();
			assertEquals(app.getString(R.string.no_pois_available_reason), message(dialog));
			// Once the failure dialog shows, no progress dialog may still be showing.
			for (Dialog shown : ShadowDialog.getShownDialogs()) {
				assertFalse("the progress dialog is closed", shown instanceof ProgressDialog && shown.isShowing());
			}
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.settle(50);
			assertTrue(host.get().isFinishing());
		} finally {
			StubServers.start();
		}
	}

	@Test
	public void searchFromTheButtonShowsOnlyMatchingPois() {
		ActivityController<TabHostPoiList> host = start();
		waitForRows(TestSupport.tab(host.get(), 1), 6);
		View searchButton = ((ViewGroup) host.get().getTabHost().getChildAt(0)).getChildAt(0);
		assertTrue(searchButton.performClick());

		// the search dialog hands the query to the searchable activity, ListPOIActivity
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, ListPOIActivity.class)
				.putExtra(SearchManager.QUERY, "St");
		// performClick only opens the search UI, so the test delivers the ACTION_SEARCH intent
		// with the query "St" itself, as the system would.
		ListPOIActivity results = Robolectric.buildActivity(ListPOIActivity.class, search).setup().get();
		TestSupport.settle(100);
		TextView header = results.findViewById(R.id.search_header_text);
		assertEquals(app.getString(R.string.search_results, "St"), header.getText().toString());
		// Four of the six POIs match "St"; Rathaus Soest and Osthofentor hold it only as lowercase
		// "st", so this list also pins how the search treats case.
		assertEquals(Arrays.asList("St.-Patrokli-Dom", "Rathaus Soest", "St. Petri", "Osthofentor"),
				names(results));

		// the header stands for no POI: a tap on it loads nothing
		ListView list = results.getListView();
		// Lays out the list's children, so the touches below hit a real header row.
		shadowOf(list).populateItems();
		// The latest dialog before the tap; assertSame at the end proves that the tap opened no
		// new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		long now = SystemClock.uptimeMillis();
		// A down/up pair 50 ms apart at half the header's height, x 10, which lands inside the
		// header row at the top of the list.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, header.getHeight() / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, header.getHeight() / 2, 0));
		// Idles long enough for the list to turn the touch into a click, then settles for any load
		// that the click would start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		TestSupport.settle(300);
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	private boolean hasPoiListRequest() {
		for (LocationRequest request : locations.getLocationRequests(LocationManager.GPS_PROVIDER)) {
			if (request.getIntervalMillis() == Config.POI_LIST_UPDATE_TIME
					&& request.getMinUpdateDistanceMeters() == Config.POI_LIST_UPDATE_DISTANCE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Launches with an ACTION_MAIN/CATEGORY_LAUNCHER intent; setup() takes the activity through
	 * create, start and resume before it is returned.
	 */
	private ActivityController<TabHostPoiList> start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, TabHostPoiList.class.getName());
		return Robolectric.buildActivity(TabHostPoiList.class, launcher).setup();
	}

	static void waitForRows(ListPOIActivity list, int rows) {
		// Stops as soon as the count reaches rows; 250 rounds of 20 ms give up after about 5 s.
		for (int i = 0; i < 250 && list.getAdapter().getCount() < rows; i++) {
			TestSupport.settle(20);
		}
		// Reports the count reached on a timeout, and also fails when there are more rows than
		// expected.
		assertEquals(rows, list.getAdapter().getCount());
	}

	/** The message dialog that the screen shows (not a progress dialog). */
	static AlertDialog waitForAlert() {
		// ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
		return (AlertDialog) waitForDialog(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog));
	}

	static Dialog waitForDialog(Predicate<Dialog> wanted) {
		for (int i = 0; i < 250; i++) {
			// Only the latest dialog is tested in each round, so a wanted dialog that is hidden
			// behind a newer one is never found.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && wanted.test(dialog)) {
				return dialog;
			}
			TestSupport.settle(20);
		}
		throw new AssertionError("no dialog");
	}

	static String message(AlertDialog dialog) {
		// Reads the platform message view, so it works only for dialogs built with a message.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static List<String> names(ListPOIActivity list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).getName());
		}
		return names;
	}

	/** The distance as the row shows it. */
	private static String distance(ListPOIActivity list, int position) {
		// Builds a fresh row from the adapter, with no view to reuse, so the text can be read
		// without the list being laid out.
		return ((TextView) list.getAdapter().getView(position, null, list.getListView())
				.findViewById(R.id.secondLine)).getText().toString();
	}

	private static int markers(MapView mapView) {
		for (Overlay overlay : mapView.getOverlays()) {
			// Overlays with one item or fewer are skipped; returns 0 when no overlay qualifies.
			if (overlay instanceof ItemizedIconOverlay && ((ItemizedIconOverlay<?>) overlay).size() > 1) {
				return ((ItemizedIconOverlay<?>) overlay).size();
			}
		}
		return 0;
	}

	/** A fix taken now. */
	static Location at(double[] point) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(point[0]);
		location.setLongitude(point[1]);
		// Both the wall-clock time and the elapsed-realtime nanos are set to now, so the location
		// looks current to code that checks either clock.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}
}
