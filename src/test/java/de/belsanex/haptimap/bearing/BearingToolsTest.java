/*
 * Drives the bearing screens in Robolectric with simulated GPS fixes and orientation events, then
 * reads back what they show, vibrate and play. There are two ways in: startSoundFromPoi follows
 * the intent that ActivityUtilities.startBearing sends for a POI, and startEntry resolves the
 * START_HAPTIMAP action through the manifest to the tab host. The host's controller is kept in
 * entry so that tearDown can stop it. Tests call fix, then head, then read the deviation parsed
 * from the screen's description text; vibration patterns, tick counts and the map's centre and
 * zoom are checked against that deviation.
 */
package de.belsanex.haptimap.bearing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.mappoint.TileSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TabWidget;
import android.widget.TextView;
import de.belsanex.g4b.TestSupport;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.pojo.Category;
import de.belsanex.g4b.pojo.Image;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.haptimap.bearing.pojo.BPOI;
import de.belsanex.haptimap.bearing.view.CompassArrowSoundImageView;

/**
 * The bearing tools with fed GPS fixes and orientation events. A POI's bearing
 * (GeigerSoundActivity as ActivityUtilities.startBearing starts it) and the library's entry
 * (BearingTabHostActivity through its action, resolved by the manifest) with its four tabs created by
 * the real TabHost; then the rules: the deviation, the vibration and tick rates, the compass's
 * patterns, the map with and without a fix.
 */
@RunWith(RobolectricTestRunner.class)
public class BearingToolsTest {

	/**
	 * Every test aims at this destination, which the entry receives as its destination extra.
	 */
	private static final BPOI RATHAUS = new BPOI(51.57, 8.10, "Rathaus");
	/** Fixes due south, west and east of the Rathaus: its bearing is 0, 90 and 270 degrees. */
	private static final double[] SOUTH = { 51.56, 8.10 }, WEST = { 51.57, 8.09 }, EAST = { 51.57, 8.11 };
	/**
	 * These are tab indexes in the host. Index 1, the sound tab, is used as a bare 1.
	 */
	private static final int VIBRATION = 0, COMPASS = 2, MAP = 3;
	/**
	 * This captures the signed whole-degree deviation, for example -60 from "Deviation: -60".
	 */
	private static final Pattern DEVIATION = Pattern.compile("Deviation: (-?\\d+)");

	private Application app;
	private Sensor orientation;
	private ShadowSensorManager sensors;
	private ShadowVibrator vibrator;
	private ActivityController<? extends Activity> entry;
	/**
	 * The time moves a minute forward with every fix, so each fix is newer than the one before.
	 */
	private long fixTime = System.currentTimeMillis();

	/** Pauses the entry, so that its tabs' vibration timers don't run on into later tests. */
	@After
	public void tearDown() {
		if (entry != null) {
			// Pausing comes before destroy. An entry left running would keep vibrating during
			// later tests.
			entry.pause().stop().destroy();
		}
	}

	@Before
	public void setUp() {
		TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
		// Robolectric registers no orientation sensor by default, so one is created and added
		// before any screen looks it up.
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(orientation);
		// This is the shadow of the app's vibrator service; the vibration tests read pattern and
		// duration from it.
		vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/** A POI's bearing; the pointer turns toward it, the text is the listener's, taps tick. */
	@Test
	public void poiBearingPointsAndTicks() throws Exception {
		GeigerSoundActivity sound = startSoundFromPoi();
		fix(sound, WEST);
		// The target is at bearing 90, so heading 60 leaves a deviation of 90 - 60 = 30, to the
		// right.
		head(60);

		assertEquals(30, deviation(sound));
		// The pointer view's degree field must match the deviation to within one degree.
		assertEquals(30, ((CompassArrowSoundImageView) sound.findViewById(R.id.GeigerPointer)).degree, 1);
		assertTrue(text(sound).startsWith("Current Position: 51.57, 8.09\nTarget Position: 51.57, 8.1\n"));
		ShadowSoundPool pool = shadowOf(soundPool(sound));
		// Two seconds of looper time are enough for the tick schedule to play at least once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(pool.wasResourcePlayed(R.raw.tap_2));
	}

	/** The library's entry; four tabs, each screen reads the destination from "prev_intent". */
	@Test
	public void entryOpensFourTabsOnTheDestination() throws Exception {
		TabActivity host = startEntry();
		TabWidget widget = host.getTabHost().getTabWidget();
		String[] labels = { "Vibration", "Ton", "Kompass", "Karte" };
		// Tags are checked only for the compass and map tabs; the first two tabs' tags are not
		// asserted.
		String[] tags = { null, null, "Tab Kompass", "Tab Karte" };
		Class<?>[] screens = { GeigerVibrateActivity.class, GeigerSoundActivity.class, CompassActivity.class,
				OSMActivity.class };

		assertEquals(4, widget.getTabCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i],
					((TextView) widget.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
			Activity screen = TestSupport.tab(host, i);
			assertEquals(screens[i], screen.getClass());
			if (tags[i] != null) {
				assertEquals(tags[i], host.getTabHost().getCurrentTabTag());
			}
			// Deviation is read only on the first three tabs; facing east toward the destination
			// gives 0.
			if (i < MAP) {
				fix(screen, WEST);
				head(90);
				assertEquals(0, deviation(screen));
			}
		}
		assertEquals("Rathaus", OSMActivity.getItems().get(0).getTitle());
		// osmdroid stores points as integer microdegrees, so 51.57 becomes 51570000.
		assertEquals(51570000, OSMActivity.getItems().get(0).getPoint().getLatitudeE6());
		assertEquals(8100000, OSMActivity.getItems().get(0).getPoint().getLongitudeE6());
	}

	/** A tab that comes back while the last fix is recent starts from it. */
	@Test
	public void theVibrationAndCompassTabs_startFromARecentLastFix() throws Exception {
		TabActivity host = startEntry();
		for (int tab : new int[] { VIBRATION, COMPASS }) {
			Activity screen = TestSupport.tab(host, tab);
			Location recent = new Location(LocationManager.GPS_PROVIDER);
			recent.setLatitude(WEST[0]);
			recent.setLongitude(WEST[1]);
			// The fix is five seconds old, so it counts as recent when the tab comes back, with no
			// new fix sent.
			recent.setTime(System.currentTimeMillis() - 5000);
			shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE))
					.setLastKnownLocation(LocationManager.GPS_PROVIDER, recent);
			// Switching to the sound tab and back makes the tab come back with the last known
			// location set above.
			TestSupport.tab(host, 1);
			TestSupport.tab(host, tab);
			head(90);
			assertEquals(0, deviation(screen));
		}
	}

	/** The map tab's compass runs only while the tab is shown. */
	@Test
	public void mapCompassStopsWhileTheTabIsAway() throws Exception {
		TabActivity host = startEntry();
		TestSupport.tab(host, MAP);
		MyLocationOverlay overlay = OSMActivity.getMyLocationOverlay();
		assertTrue(overlay.isCompassEnabled());
		TestSupport.tab(host, VIBRATION);
		assertFalse(overlay.isCompassEnabled());
		TestSupport.tab(host, MAP);
		assertTrue(overlay.isCompassEnabled());
	}

	/** Deviation = bearing - heading, the shorter way round: right positive, left negative. */
	@Test
	public void deviationOnEitherSideAndAcrossNorth() throws Exception {
		GeigerSoundActivity sound = startSoundFromPoi();
		// fix, heading, deviation: bearing 90 (right, left), 0 across north (right, left),
		// 270 across north and not, behind
		Object[][] cases = { { WEST, 30f, 60 }, { WEST, 150f, -60 }, { SOUTH, 340f, 20 }, { SOUTH, 20f, -20 },
				{ EAST, 20f, -110 }, { EAST, 200f, 70 }, { WEST, 270f, -180 } };
		for (Object[] c : cases) {
			fix(sound, (double[]) c[0]);
			head((Float) c[1]);
			// The case itself is the failure message, and one degree of tolerance allows for the
			// filtered heading.
			assertEquals(Arrays.toString(c), (Integer) c[2], deviation(sound), 1);
		}
	}

	/** The compass tab vibrates every two seconds: right, left or behind. */
	@Test
	public void compassPatternsLeftRightBehind() throws Exception {
		Activity compass = TestSupport.tab(startEntry(), COMPASS);
		fix(compass, WEST);
		// heading, pattern: deviation 90 right, -90 left, -180 behind
		Object[][] cases = { { 0f, new long[] { 0, 100, 250, 400 } }, { 180f, new long[] { 0, 400, 250, 100 } },
				{ 270f, new long[] { 0, 100, 250, 100, 250, 100 } } };
		for (Object[] c : cases) {
			head((Float) c[0]);
			long[] pattern = (long[]) c[1];
			// up to 6 s: the vibrating threads run on their own clocks
			TestSupport.waitFor(() -> Arrays.equals(pattern, vibrator.getPattern()), 6000);
			// The result of waitFor is ignored, so on timeout this assertion reports the actual
			// pattern.
			assertArrayEquals(pattern, vibrator.getPattern());
		}
	}

	/** The vibration tab vibrates longer the closer the phone points; far off not at all. */
	@Test
	public void vibrationRateByDeviation() throws Exception {
		Activity vibrate = TestSupport.tab(startEntry(), VIBRATION);
		fix(vibrate, WEST);
		// heading, milliseconds: deviation 0, 32, -60
		int[][] cases = { { 90, 200 }, { 58, 65 }, { 150, 25 } };
		for (int[] c : cases) {
			head(c[0]);
			ShadowVibrator.reset();
			TestSupport.waitFor(() -> vibrator.getMilliseconds() == c[1], 6000);
			assertEquals(c[1], vibrator.getMilliseconds());
		}
		head(190); // deviation -100
		// The first sleep lets a vibration already started for the previous heading finish before
		// the reset. The second sleep gives a full second in which a vibration at -100 would have
		// shown.
		Thread.sleep(300);
		ShadowVibrator.reset();
		Thread.sleep(1000);
		assertEquals(0, vibrator.getMilliseconds());
	}

	/** No tap before a deviation is known; then a tap every 100 ms plus 10 ms per degree. */
	@Test
	public void tickRateByDeviation() throws Exception {
		GeigerSoundActivity sound = startSoundFromPoi();
		ShadowSoundPool pool = shadowOf(soundPool(sound));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Before any fix there is no deviation, so two seconds pass without a single tap.
		assertEquals(0, pool.getResourcePlaybacks(R.raw.tap_2).size());

		fix(sound, WEST);
		// heading, taps in 10 s: deviation 0, 90, -90
		int[][] cases = { { 90, 100 }, { 0, 10 }, { 180, 10 } };
		for (int[] c : cases) {
			head(c[0]);
			pool.clearPlayed();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			// At deviation 0 the interval is 100 ms, giving 100 taps in 10 s. At ±90 it is 100 +
			// 90 * 10 = 1000 ms, giving 10 taps. One tap of tolerance covers the window's edges.
			assertEquals(c[1], pool.getResourcePlaybacks(R.raw.tap_2).size(), 1);
		}
	}

	/**
	 * Without a fix the map centres on the destination at zoom 9; with one (on a fresh map, zoom 0)
	 * it centres on the fix and zooms out until both are on screen.
	 */
	@Test
	public void mapWithAndWithoutFix() throws Exception {
		TestSupport.tab(startEntry(), MAP);
		MapView map = OSMActivity.getOpenStreetMapView();
		// The map centres when the window gains focus, and the host draws nothing, so focus is
		// signalled by hand.
		entry.windowFocusChanged(true);
		assertEquals(9, map.getZoomLevel());
		assertEquals(51.57, map.getMapCenter().getLatitudeE6() / 1e6, 0.001);
		assertEquals(8.10, map.getMapCenter().getLongitudeE6() / 1e6, 0.001);

		// startEntry replaces entry, so the focus change below goes to this second host.
		Activity osm = TestSupport.tab(startEntry(), MAP);
		map = OSMActivity.getOpenStreetMapView();
		fix(osm, new double[] { 51.55, 8.07 });
		entry.windowFocusChanged(true);
		assertEquals(51.55, map.getMapCenter().getLatitudeE6() / 1e6, 0.001);
		assertEquals(8.07, map.getMapCenter().getLongitudeE6() / 1e6, 0.001);
		assertTrue(onScreen(map, 51.57, 8.10));
		assertTrue(onScreen(map, 51.55, 8.07));
		assertEquals(map.getZoomLevel(false) - 1, map.getZoomLevel());
	}

	private GeigerSoundActivity startSoundFromPoi() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityUtilities.startBearing(caller, new POI("Rathaus", "Rathaus", 51.57, 8.10,
				new ArrayList<Image>(), new ArrayList<Category>(), "", 7, (Route) null));
		// startBearing must have started GeigerSoundActivity. The screen is then built from that
		// very intent, POI extras included.
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(GeigerSoundActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(GeigerSoundActivity.class, started).setup().get();
	}

	/** The entry as a calling app starts it: its action with a BPOI, resolved through the manifest. */
	private TabActivity startEntry() throws ClassNotFoundException {
		Intent intent = new Intent(Config.START_HAPTIMAP).putExtra("destination", RATHAUS);
		// Resolving through the package manager checks that the manifest maps the action to an
		// activity. That class is then built by name.
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		entry = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class),
				intent).setup();
		return (TabActivity) entry.get();
	}

	/** A GPS fix to the screen's location manager, a minute after the one before. */
	private void fix(Activity screen, double[] latLon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latLon[0]);
		location.setLongitude(latLon[1]);
		// Both the wall-clock time and the elapsed-realtime stamp move forward, so each fix
		// carries later times than the one before.
		location.setTime(fixTime += 60000);
		location.setElapsedRealtimeNanos(fixTime * 1000000L);
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling runs the location callbacks before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Orientation events until the listener's filtered heading has settled on the given one. */
	private void head(float heading) {
		// 150 identical events with increasing timestamps give the listener's filtering enough
		// samples to settle.
		for (int i = 0; i < 150; i++) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] { heading, 0, 0 }).setTimestamp(i).build());
		}
	}

	private static String text(Activity screen) {
		return ((TextView) screen.findViewById(R.id.descText)).getText().toString();
	}

	private static int deviation(Activity screen) {
		Matcher matcher = DEVIATION.matcher(text(screen));
		// The screen text is the failure message, so a missing Deviation line shows what was
		// displayed.
		assertTrue(text(screen), matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	private static SoundPool soundPool(GeigerSoundActivity sound) throws ReflectiveOperationException {
		// soundPool is a private field of GeigerSoundActivity. Reflection gives the test the
		// SoundPool whose shadow records playbacks.
		Field field = GeigerSoundActivity.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return (SoundPool) field.get(sound);
	}

	/**
	 * Whether a point is on the map's screen at the zoom it is zooming out to (the host draws no
	 * frames, so osmdroid's zoom animation doesn't end).
	 */
	private static boolean onScreen(MapView map, double lat, double lon) {
		IGeoPoint centre = map.getMapCenter();
		// Both points are converted to pixels at the same zoom. A point is on screen when it lies
		// within half the width and half the height of the centre's pixel.
		Point middle = TileSystem.LatLongToPixelXY(centre.getLatitudeE6() / 1e6, centre.getLongitudeE6() / 1e6,
				map.getZoomLevel(), new Point());
		Point point = TileSystem.LatLongToPixelXY(lat, lon, map.getZoomLevel(), new Point());
		return Math.abs(point.x - middle.x) <= map.getWidth() / 2 && Math.abs(point.y - middle.y) <= map.getHeight() / 2;
	}
}
