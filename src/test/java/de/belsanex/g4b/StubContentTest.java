/*
 * Calls the app's loader threads, caches, parsers and image helpers directly against StubServers
 * and checks what they return. setUp starts StubServers, clears CurrentRoute and initialises
 * OnlineCache with a plain activity, which the cache calls below rely on. run invokes a loader's
 * doInBackground reflectively on the test thread, so results come back synchronously with no
 * background thread; loadRoute builds on it to fetch route details. The last tests cover the tile
 * download through the proxy setting, the registration form reaching the user service, and the
 * failure when the content service is stopped.
 */
package de.belsanex.g4b;

import static org.junit.Assert.*;
import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.offline.*;
import de.belsanex.g4b.pojo.*;
import de.belsanex.g4b.stubs.StubServers;
import de.belsanex.g4b.threads.*;
import de.belsanex.g4b.util.*;
import java.io.*;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's own loader threads, caches and parsers against the stand-in servers in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class StubContentTest {
	private Activity activity;

	@Before
	public void setUp() {
		StubServers.start();
		// This removes any route left by an earlier test; tileThroughProxySetting sets its own
		// route later.
		CurrentRoute.removeInstance();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// OnlineCache.getInstance below relies on this initialisation, so it runs only after the
		// activity exists.
		OnlineCache.initialize(activity);
	}

	@SuppressWarnings("unchecked") // runs a loader thread's doInBackground on this thread
	private static <T> T run(Object task, Object arg) throws Exception {
		// doInBackground is looked up by its erased varargs signature, Object[]. The argument is
		// wrapped in a one-element array and cast to Object, so invoke passes that array as the
		// single parameter instead of spreading it.
		var m = task.getClass().getDeclaredMethod("doInBackground", Object[].class);
		m.setAccessible(true);
		return (T) m.invoke(task, (Object) new Object[] {arg});
	}

	private Route loadRoute(Route route) throws Exception {
		// The details thread returns a list, and its first element is the loaded route.
		return (Route) StubContentTest.<List<?>>run(new RouteManagerThreadWithDetails(activity, "", false), route).get(0);
	}

	@Test
	public void routeListDetailAndGpx() throws Exception {
		// The list goes through saveAndReturnRouteList, so it is cached first and then parsed from
		// the returned text.
		JSONArray list = new JSONArray(OnlineCache.getInstance()
				.saveAndReturnRouteList(ActivityUtilities.retrieveInputStream(Config.ROUTESERVICELONG)));
		assertEquals(2, list.length()); // both from the stub: Config.BASEURL comes from g4b.baseurl
		Route route = loadRoute(JSONProcessor.createRouteForList(list.getJSONObject(0)));
		// The length is a string that is parsed as a double; this route's value is below 1.0.
		assertTrue(route.getName().equals("Kleine Domrunde") && Double.parseDouble(route.getLength()) < 1.0);
		assertTrue(route.getPois().size() == 3 && route.getPois().get(0).getName().equals("St.-Patrokli-Dom"));
		assertTrue(route.getImages().size() == 1 && route.getTrackPoints().size() >= 10 && route.getWayPoints().size() == 4);
		WayPoint alert = route.getWayPoints().get(0);
		// A waypoint whose PoiId is -1 belongs to no POI and carries only its command text. The
		// waypoint after it belongs to POI 7.
		assertTrue(alert.getPoiId() == -1 && alert.getCommand().startsWith("Achtung, Fußgängerampel"));
		assertEquals(7, route.getWayPoints().get(1).getPoiId());
	}

	@Test
	public void poiListAndDetails() throws Exception {
		List<?> pois = run(new POIManagerThreadForList(activity, "", false), null);
		POI dom = (POI) pois.get(0), petri = (POI) pois.get(2);
		// Exact double equality is used, with the literal 51.57255 expected as the POI's latitude.
		assertTrue(pois.size() == 6 && dom.getLat() == 51.57255);
		assertNotNull(run(new POIManagerThreadWithDetails(activity, "", false), dom));
		assertTrue(dom.getAddress().toString().contains("59494 Soest") && dom.getLinkurl().startsWith("http://"));
		assertTrue(dom.getResponsibleAuthority().toString().contains("Mustermann"));
		assertTrue(dom.getContact().toString().contains("Tourist Information"));
		assertTrue(dom.getAttributes().size() == 3 && dom.getImages().size() == 2);
		assertEquals("video", dom.getMedia().get(1).getMediaType().getName());
		// A POI with fewer details ends up with empty contact text and an empty media list, rather
		// than null.
		run(new POIManagerThreadWithDetails(activity, "", false), petri);
		assertTrue(petri.getContact().toString().isEmpty() && petri.getMedia().isEmpty());
	}

	@Test
	public void imagesAndMedia() throws Exception {
		String base = StubServers.baseUrl();
		// Both an image URL with a trailing slash and a plain icon path must load.
		assertNotNull(ActivityUtilities.getImage(base + "/img/p7.jpg/", activity));
		assertNotNull(ActivityUtilities.getImage(base + "/icon/kirche.png", activity));
		assertNotNull(ActivityUtilities.getImageForGallery(activity, base + "/img/p8.jpg/", null, Config.IMAGE_SIZE_FOR_GALLERY));
		OnlineCache.getInstance().saveMediaFile(ActivityUtilities.retrieveInputStream(base + "/media/dom.wav"), "dom.wav");
		// A WAV file begins with the ASCII bytes RIFF. ISO-8859-1 maps each byte to one char, so
		// the binary data after those bytes cannot break the decoding.
		assertTrue(new String(Files.readAllBytes(new File(OnlineCache.getInstance().getMediaDirName(), "dom.wav")
				.toPath()), "ISO-8859-1").startsWith("RIFF"));
	}

	/** The route download's tile fetch (java.net.URL) reaches the stub through the http.proxyHost setting. */
	@Test
	public void tileThroughProxySetting() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The download thread needs a current route, so route 1 is first loaded through the same
		// details thread.
		CurrentRoute.setInstance(loadRoute(new Route(null, null, null, "1")));
		// This is the zoom-17 tile that contains the point; its x and y name the saved file below.
		OSMTileInfo t = Util.getMapTileFromCoordinates(51.5725, 8.1060, 17);
		new DownloadManagerThread(activity, false).downloadTile(t, "png.tile");
		byte[] png = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"tourguide/tiles/17/" + t.x + "/" + t.y + ".png.tile").toPath());
		// Bytes 1 to 3 of the PNG signature are the letters PNG.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		// Bytes 16 to 19 hold the width as a big-endian int, and only the low two bytes are
		// combined. For example, 0x01 and 0x00 give 256.
		assertEquals(256, png[18] << 8 & 0xff00 | png[19] & 0xff); // IHDR width
	}

	@Test
	public void registrationReachesUserService() {
		String name = "anna" + System.nanoTime(); // the user service may be another JVM's (fixed port 61133)
		Activity registry = Robolectric.buildActivity(RegistryActivity.class).setup().get();
		((EditText) registry.findViewById(R.id.registry_usernameEditField)).setText(name);
		((EditText) registry.findViewById(R.id.registry_passwordEditField)).setText("geheim");
		registry.findViewById(R.id.registry_Button).performClick();
		// The click's request is awaited: StubServers is polled for up to ten seconds until the
		// name appears.
		TestSupport.await(() -> StubServers.isRegistered(name));
	}

	@Test
	public void contentStoppedMeansNoConnection() throws Exception {
		StubServers.stopContent();
		try {
			// Only reaching the service matters here, so the stream for POI 7 is closed at once.
			ActivityUtilities.retrieveInputStream(Config.BASEURL_FOR_POI + 7).close();
			fail("content service should be unreachable");
		} catch (IOException expected) { } // connection refused
		// The restart brings the same URL back, and later tests find the content service running.
		StubServers.start();
		assertNotNull(ActivityUtilities.retrieveInputStream(Config.BASEURL_FOR_POI + 7));
	}
}
