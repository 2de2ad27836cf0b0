/*
 * Covers the route list and a route's four tabs under Robolectric, then the rules for GPX parsing,
 * route length and map drawing. The screen tests start ListRoutenActivity, tap a row, build
 * TabHostRouteDetail from the started intent and wait until CurrentRoute holds that route. Tabs
 * are then fetched by index through TestSupport.tab. The rule tests write route JSON and GPX
 * straight into the app's private routes dir with cacheRoute, then open them with open(), passing
 * a Route built from name, length, null and uid. Each test starts from TestSupport.freshApp.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import de.belsanex.g4b.dialog.DetailImageDialog;
import de.belsanex.g4b.overlays.RouteOverlay;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.pojo.WayPoint;
import de.belsanex.g4b.stubs.StubServers;
import de.belsanex.g4b.util.ActivityUtilities;

/**
 * The route list and a route's tabs, from the list's launcher start against the server
 * replacement, with the tab screens created by the real TabHost; then the parsing and drawing rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTabsTest {

	/**
	 * Tab indices in the order the host adds them, as the four-tab test asserts.
	 */
	private static final int DESCRIPTION = 0, POIS = 1, MAP = 2, PICTURES = 3;

	private Application app;

	@Before
	public void setUp() {
		TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- the screens, from the app's start ----

	@Test
	public void routeList_showsNameAndKm_blueIconWhenDownloaded_tapOpensRoute() throws IOException {
		// A minimal GPX file for route 1 on external storage is enough for the list to show it as
		// downloaded.
		File downloaded = new File(Environment.getExternalStorageDirectory(), "tourguide/routes/1.xml");
		downloaded.getParentFile().mkdirs();
		Files.writeString(downloaded.toPath(), "<gpx/>");

		ListRoutenActivity list = TestSupport.startRouteList();
		ListView lv = list.getListView();
		// The list holds three children for two routes, so route rows start at index 1.
		View first = lv.getChildAt(1), second = lv.getChildAt(2);
		assertEquals("Kleine Domrunde", text(first, R.id.firstLine));
		assertEquals("Vom Markt zum Osthofentor", text(second, R.id.firstLine));
		// The length shows with a comma decimal, such as "2,4 km", or as a whole number.
		assertTrue(text(first, R.id.secondLine).matches("\\d+(,\\d+)? km"));
		assertSame(drawable(list, R.drawable.list_icon_route_blue), icon(first).getConstantState());
		assertSame(drawable(list, R.drawable.list_icon_route), icon(second).getConstantState());

		first.performClick();
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(TabHostRouteDetail.class.getName(), opened.getComponent().getClassName());
		// The tap passes the Route itself as a serializable extra.
		assertEquals("1", ((Route) opened.getSerializableExtra("route")).getUid());
	}

	@Test
	public void routeList_pausedWhileLoading_stillFillsOnResume() {
		// the app's tasks run one after another: this one holds the list's load back
		CountDownLatch hold = new CountDownLatch(1);
		// The app's loads run on AsyncTask's serial executor, so this blocking task holds the
		// list's load back until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, ListRoutenActivity.class.getName());
		ActivityController<ListRoutenActivity> list = Robolectric.buildActivity(ListRoutenActivity.class, launcher).setup();
		// paused, not stopped, as under a dialog of another screen
		list.pause().resume();
		// The load is released only after pause and resume, so the result arrives after a pause
		// and must still fill all three rows.
		hold.countDown();
		TestSupport.await(() -> list.get().getListView().getCount() == 3);
	}

	@Test
	public void route_showsItsNameAndFourTabsThroughTheRealTabHost() {
		TabHostRouteDetail host = openFromList(1);
		// The action bar text carries the route's name.
		assertEquals("Kleine Domrunde", text(host.getWindow().getDecorView(), R.id.tabhost_for_route_actionbar_text));
		assertEquals(4, host.getTabHost().getTabWidget().getTabCount());
		List<Class<?>> tabs = new ArrayList<Class<?>>();
		for (int i = 0; i < 4; i++) {
			tabs.add(TestSupport.tab(host, i).getClass());
		}
		assertEquals(Arrays.asList(RouteDetailDescriptionActivity.class, ListPOIActivity.class,
				TourGuideOSMActivity.class, RouteDetailPictureActivity.class), tabs);
	}

	@Test
	public void descriptionTab_showsTheSectionsWithAValue() {
		RouteDetailDescriptionActivity description = TestSupport.tab(openFromList(1), DESCRIPTION);
		// The adapter appears only once the description has loaded; the four titles in this order
		// pin which sections route 1 fills.
		TestSupport.await(() -> description.getExpandableListAdapter() != null);
		ExpandableListAdapter sections = description.getExpandableListAdapter();
		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < sections.getGroupCount(); i++) {
			titles.add(sections.getGroup(i));
		}
		assertEquals(Arrays.asList(app.getString(R.string.description_of_route), app.getString(R.string.description_of_course),
				app.getString(R.string.requirement), app.getString(R.string.direction)), titles);
		String first = (String) sections.getChild(0, 0);
		// The first child starts with the localized length label and the route's length in km, and
		// ends with the description text.
		assertTrue(first, first.startsWith(app.getString(R.string.length) + ": " + CurrentRoute.getRoute().getLength() + " km"));
		assertTrue(first, first.endsWith("vorbei an St. Petri und dem Rathaus."));
	}

	@Test
	public void picturesTab_showsTheGrid_andATapShowsThePictureLargeWithItsDescription() {
		RouteDetailPictureActivity pictures = TestSupport.tab(openFromList(1), PICTURES);
		GridView grid = (GridView) pictures.findViewById(R.id.GridView);
		// Route 1 has one picture, and the grid fills asynchronously.
		TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertNotNull(grid.getAdapter().getItem(0));

		// performItemClick with a fresh view stands for a tap without layout; the large image
		// opens in a DetailImageDialog with the picture and its caption.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof DetailImageDialog);
		Dialog large = ShadowDialog.getLatestDialog();
		assertTrue(large.isShowing());
		assertNotNull(((ImageView) large.findViewById(R.id.detail_img)).getDrawable());
		assertEquals("Marktplatz mit Blick auf den Dom", text(large.getWindow().getDecorView(), R.id.detail_img_description).trim());
	}

	@Test
	public void picturesTab_letsItsReceiverGoWithTheRoute() {
		ListRoutenActivity list = TestSupport.startRouteList();
		list.getListView().getChildAt(1).performClick();
		ActivityController<TabHostRouteDetail> host = Robolectric.buildActivity(TabHostRouteDetail.class,
				shadowOf(list).getNextStartedActivity()).setup();
		// The private receiver is read before the host is torn down; after destroy, none of the
		// app's registered receivers may be that object.
		BroadcastReceiver pictures = ReflectionHelpers.getField(TestSupport.tab(host.get(), PICTURES), "broadcastReceiver");
		host.pause().stop().destroy();
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			assertNotSame(pictures, registered.broadcastReceiver);
		}
	}

	@Test
	public void poiTab_listsTheRoutesPoisNearestFirst_andATapOpensThePoi() {
		ListPOIActivity pois = TestSupport.tab(openFromList(1), POIS);
		TestSupport.await(() -> pois.getAdapter().getCount() == 3);
		Location atTheTownHall = new Location(LocationManager.GPS_PROVIDER);
		// At the town hall, Rathaus Soest must lead the three POIs.
		atTheTownHall.setLatitude(51.57218);
		atTheTownHall.setLongitude(8.10458);
		// (Robolectric keeps a location manager's state per context: the fix goes to the tab's own.)
		shadowOf((LocationManager) pois.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(atTheTownHall);
		// Settles so that the list re-sorts on the new location.
		TestSupport.settle(100);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			names.add(pois.getAdapter().getItem(i).getName());
		}
		assertEquals(Arrays.asList("Rathaus Soest", "St. Petri", "St.-Patrokli-Dom"), names);

		shadowOf(pois.getListView()).populateItems();
		// Child 0 is the nearest POI, uid 8, and the tap starts TabHostPoiDetail with it once it
		// is loaded.
		pois.getListView().getChildAt(0).performClick();
		Intent detail = TestSupport.awaitStarted();
		assertEquals(TabHostPoiDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(8, ((POI) detail.getSerializableExtra("poi")).getUid());
	}

	@Test
	public void mapTab_drawsTrackAlertPointsStartEndAndPois_onlyAPoiMarkerTapOpensAPoi() {
		TabHostRouteDetail host = openFromList(1);
		TourGuideOSMActivity map = TestSupport.tab(host, MAP);
		MapView mapView = map.getOpenStreetMapView();
		// The overlays keep the map's order: alert points, then start/end, then POIs.
		List<ItemizedIconOverlay<OverlayItem>> markers = markerOverlays(mapView);
		assertEquals(1, count(mapView, RouteOverlay.class));
		assertEquals(3, markers.size());
		ItemizedIconOverlay<OverlayItem> alerts = markers.get(0), startEnd = markers.get(1), pois = markers.get(2);
		// Four alert points match route 1's four waypoints.
		assertEquals(4, alerts.size());
		assertEquals(2, startEnd.size());
		assertSame(drawable(map, R.drawable.start), startEnd.getItem(0).getMarker(0).getConstantState());
		assertSame(drawable(map, R.drawable.end), startEnd.getItem(1).getMarker(0).getConstantState());
		assertEquals(3, pois.size());
		assertNotNull("the POI's icon", pois.getItem(0).getMarker(0));
		// Both values are microdegrees; a centre inside the route's bbox shows that the map zoomed
		// to the route.
		assertTrue("zoomed to the route", CurrentRoute.getRoute().getBbox().contains(
				mapView.getMapCenter().getLatitudeE6(), mapView.getMapCenter().getLongitudeE6()));

		// the end, the start and an alert point open nothing; the POI loads run in order, so the
		// first POI opened is the tapped one
		drawScreen(host);
		// drawScreen gives the markers their bounds, which tap() needs to hit each marker's
		// centre.
		tap(mapView, startEnd.getItem(1));
		tap(mapView, startEnd.getItem(0));
		tap(mapView, alerts.getItem(0));
		tap(mapView, pois.getItem(0));
		Intent detail = TestSupport.awaitStarted();
		assertEquals(TabHostPoiDetail.class.getName(), detail.getComponent().getClassName());
		// The first start must be the tapped POI, uid 7, not a load from the earlier taps.
		assertEquals(7, ((POI) detail.getSerializableExtra("poi")).getUid());
		TestSupport.settle(300);
		// After settling, nothing else may start: the taps on the end, the start and the alert
		// point loaded nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void noRouteLoads_showsTheNoRoutesDialog_andTheScreenCloses() {
		ListRoutenActivity list = TestSupport.startRouteList();
		// The server stops after the list has loaded but before the route opens, so only the route
		// load fails.
		StubServers.stopContent();
		list.getListView().getChildAt(1).performClick();
		TabHostRouteDetail host = TestSupport.buildRoute(shadowOf(list).getNextStartedActivity());
		// Waits up to 10 s for the failure dialog; confirming it closes the route screen.
		AlertDialog dialog = TestSupport.awaitAlert(10000);
		assertEquals(app.getString(R.string.listRouten_no_routes), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle(50);
		assertTrue(host.isFinishing());
	}

	@Test
	public void aRouteTheServiceAnswersWithAnError_showsTheNoRoutesDialog() {
		// Uid 55 names a route that the service answers with an error.
		Intent intent = new Intent(app, TabHostRouteDetail.class).putExtra("route", new Route("Entfernt", "1", null, "55"));
		TestSupport.buildRoute(intent);
		AlertDialog dialog = TestSupport.awaitAlert(10000);
		assertEquals(app.getString(R.string.listRouten_no_routes), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void backInARoute_closesIt_butWhileNavigatingOnlyWarns() {
		TabHostRouteDetail walking = openFromList(1);
		// Once navigation starts, back only warns; route 2, never started, closes on back.
		walking.findViewById(R.id.start_route_button_element).performClick();
		TestSupport.settle(200);
		TestSupport.tab(walking, POIS).onBackPressed();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.navigation_of_the_route_attention), shadowOf(warning).getMessage().toString());
		assertFalse(walking.isFinishing());

		TabHostRouteDetail idle = openFromList(2);
		TestSupport.tab(idle, DESCRIPTION).onBackPressed();
		assertTrue(idle.isFinishing());
	}

	// ---- parsing and drawing rules ----

	@Test
	public void gpxWithTrackAndWayPoints_givesTheTrackAndAlertPoints_andKeepsTheServersLength() {
		ListRoutenActivity list = TestSupport.startRouteList();
		// The length as the list shows it, compared at the end with the parsed route's length.
		String listed = text(list.getListView().getChildAt(1), R.id.secondLine);
		list.getListView().getChildAt(1).performClick();
		TestSupport.buildRoute(shadowOf(list).getNextStartedActivity());
		TestSupport.await(CurrentRoute::hasInstance);
		Route route = CurrentRoute.getRoute();

		// More than the GPX's ten track points, because points are interpolated between them.
		assertTrue("10 track points and interpolated ones", route.getTrackPoints().size() > 10);
		GeoPoint start = route.getTrackPoints().get(0).getPoint();
		assertEquals(51.57165, start.getLatitudeE6() / 1E6, 1E-5);
		assertEquals(8.10690, start.getLongitudeE6() / 1E6, 1E-5);
		List<Integer> poiIds = new ArrayList<Integer>();
		for (WayPoint wayPoint : route.getWayPoints()) {
			poiIds.add(wayPoint.getPoiId());
		}
		// Waypoint POI ids in file order: the first, "Ampel Markt", carries -1, and the others
		// name POIs 7, 9 and 8.
		assertEquals(Arrays.asList(-1, 7, 9, 8), poiIds);
		assertEquals("Ampel Markt", route.getWayPoints().get(0).getName());
		assertTrue(route.getWayPoints().get(1).getCommand().startsWith("Rechts vor Ihnen liegt der Dom."));
		// The server's length with its dot replaced by a comma must equal the list's text, so
		// parsing the GPX did not replace it.
		assertEquals(listed, route.getLength().replace('.', ',') + " km");
	}

	@Test
	public void wayPointTextsThatTheParserHandsOverInPieces_areKeptWhole() throws IOException {
		// an entity or a character reference splits a text into pieces
		cacheRoute("96", "{\"uid\":\"96\",\"name\":\"Stücke\",\"length\":\"0.1\",\"pois\":[],\"images\":[],\"categories\":[]}",
				"<trkpt lat=\"51.57\" lon=\"8.1\"/><trkpt lat=\"51.571\" lon=\"8.1\"/><wpt lat=\"51.5705\" lon=\"8.1\">"
						+ "<name>Markt &amp; Dom</name><desc>Links &amp; rechts</desc><cmt>1&#50;</cmt></wpt>");
		// The wpt's name and desc hold &amp;, and its cmt holds a character reference; the joined
		// cmt must read as POI id 12.
		open(new Route("Stücke", "0.1", null, "96"));
		WayPoint wayPoint = CurrentRoute.getRoute().getWayPoints().get(0);
		assertEquals("Markt & Dom", wayPoint.getName());
		assertEquals("Links & rechts", wayPoint.getCommand());
		assertEquals(12, wayPoint.getPoiId());
	}

	@Test
	public void routeWithoutLength_getsTheTrackLengthInKm() throws IOException {
		// two points 0.01 degree of latitude apart: about 1.11 km
		cacheRoute("99", "{\"uid\":\"99\",\"name\":\"Ohne Länge\",\"pois\":[],\"images\":[],\"categories\":[]}",
				"<trkpt lat=\"51.57\" lon=\"8.1\"/><trkpt lat=\"51.58\" lon=\"8.1\"/>");
		open(new Route("Ohne Länge", null, null, "99"));
		// Without a server length, the length comes from the track: 0.01 degree of latitude is
		// about 1.11 km, within 0.01.
		double km = Double.parseDouble(CurrentRoute.getRoute().getLength());
		assertEquals(1.11, km, 0.01);
	}

	@Test
	public void map_oneTrackPointGetsOneMarker_noTrackGetsTheDialog() throws IOException {
		cacheRoute("98", "{\"uid\":\"98\",\"name\":\"Ein Punkt\",\"length\":\"0.1\",\"pois\":[],\"images\":[],\"categories\":[]}",
				"<trkpt lat=\"51.57\" lon=\"8.1\"/>");
		// A single track point draws one marker with the circle drawable instead of separate start
		// and end markers.
		TourGuideOSMActivity map = TestSupport.tab(open(new Route("Ein Punkt", "0.1", null, "98")), MAP);
		List<ItemizedIconOverlay<OverlayItem>> markers = markerOverlays(map.getOpenStreetMapView());
		assertEquals(1, count(map.getOpenStreetMapView(), RouteOverlay.class));
		ItemizedIconOverlay<OverlayItem> startEnd = markers.get(0);
		assertEquals(1, startEnd.size());
		assertSame(drawable(map, R.drawable.circle), startEnd.getItem(0).getMarker(0).getConstantState());

		cacheRoute("97", "{\"uid\":\"97\",\"name\":\"Ohne Track\",\"length\":\"0.1\",\"pois\":[],\"images\":[],\"categories\":[]}", "");
		// An empty segment gives no track, and opening the map tab shows the GPX dialog instead.
		TestSupport.tab(open(new Route("Ohne Track", "0.1", null, "97")), MAP);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.tour_guide_osm_gpx_couldnt_displayed_message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void anImageInTheOnlineCacheIsUsedWithoutDownload() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The online cache works against a plain activity; a PNG written to the app's images dir
		// under the URL's file name must be returned without a connection.
		de.belsanex.g4b.util.OnlineCache.initialize(activity);
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(app.getDir("images", 0), "cached.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// port 1 refuses: only the cache can give the image
		assertNotNull(ActivityUtilities.getImage("http://127.0.0.1:1/img/cached.png", activity));
	}

	// ---- helpers ----

	/** The route at the list's position (1 is the first row), opened by a tap on its row. */
	private TabHostRouteDetail openFromList(int position) {
		ListRoutenActivity list = TestSupport.startRouteList();
		list.getListView().getChildAt(position).performClick();
		TabHostRouteDetail host = TestSupport.buildRoute(shadowOf(list).getNextStartedActivity());
		TestSupport.await(() -> CurrentRoute.hasInstance() && CurrentRoute.getRoute().getName().equals(
				text(list.getListView().getChildAt(position), R.id.firstLine)));
		return host;
	}

	/** A route as the list's tap opens it. */
	private TabHostRouteDetail open(Route route) {
		Intent intent = new Intent(app, TabHostRouteDetail.class);
		intent.putExtra("route", route);
		TabHostRouteDetail host = TestSupport.buildRoute(intent);
		// Waits on the uid, so a route still current from before does not end the wait.
		TestSupport.await(() -> CurrentRoute.hasInstance() && CurrentRoute.getRoute().getUid().equals(route.getUid()));
		return host;
	}

	/** Puts a route's details and its GPX (the given trkpt elements) in the online cache. */
	private void cacheRoute(String uid, String details, String trackPoints) throws IOException {
		File dir = app.getDir("routes", 0);
		// Details go to uid.json and the GPX to uid.xml in the app's private routes dir, where
		// open() then finds them.
		Files.writeString(new File(dir, uid + ".json").toPath(), details, StandardCharsets.UTF_8);
		// Wraps the fragment in a GPX 1.1 document with one track and one segment, so the rule
		// tests pass only trkpt or wpt elements.
		Files.writeString(new File(dir, uid + ".xml").toPath(), "<?xml version=\"1.0\"?><gpx version=\"1.1\" "
				+ "xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>t</name><trkseg>" + trackPoints
				+ "</trkseg></trk></gpx>", StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	private static List<ItemizedIconOverlay<OverlayItem>> markerOverlays(MapView mapView) {
		List<ItemizedIconOverlay<OverlayItem>> found = new ArrayList<ItemizedIconOverlay<OverlayItem>>();
		for (Overlay overlay : mapView.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				// Keeps only itemized icon overlays, in the map's drawing order.
				found.add((ItemizedIconOverlay<OverlayItem>) overlay);
			}
		}
		return found;
	}

	private static int count(MapView mapView, Class<?> type) {
		int n = 0;
		for (Overlay overlay : mapView.getOverlays()) {
			n += type.isInstance(overlay) ? 1 : 0;
		}
		return n;
	}

	/** Draws the screen once, as the display does: the markers get their bounds. */
	private static void drawScreen(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// Draws onto a bitmap the size of the decor view; createBitmap throws when that view has
		// no size yet.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A finger's tap on the middle of an item's marker. */
	private static void tap(MapView mapView, OverlayItem item) {
		Point at = mapView.getProjection().toMapPixels(item.getPoint(), null);
		Rect bounds = item.getMarker(0).getBounds();
		// toMapPixels gives map pixels; adding the marker bounds' centre and half the view size,
		// then subtracting the scroll, turns them into view coordinates at the marker's centre.
		float x = at.x + bounds.centerX() + mapView.getWidth() / 2 - mapView.getScrollX();
		float y = at.y + bounds.centerY() + mapView.getHeight() / 2 - mapView.getScrollY();
		long now = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one point, so the map sees a tap rather than a drag.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The state a drawable of the screen's resources shares with each drawable made from it. */
	private static Drawable.ConstantState drawable(Activity screen, int id) {
		return screen.getResources().getDrawable(id).getConstantState();
	}

	private static Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.id.listIcon)).getDrawable();
	}

	private static String text(View parent, int id) {
		// Throws when the id is missing under parent or is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
