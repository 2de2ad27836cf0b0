/*
 * Exercises the route download under Robolectric. Each test opens a route from the route list with
 * the GPS at the route's start, presses the download action, answers the question and waits for
 * the completion alert, then inspects the tourguide folder on external storage. One test then
 * stops the content server to check that the list, details, GPX, tiles, POIs, pictures and audio
 * all come from the offline cache. Other tests cover the refusal dialogs, cancelling, downloads
 * that break off mid-body, and file handles. Tests that stop the server or move the storage
 * directory undo this in finally blocks.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import de.belsanex.g4b.offline.OSMTileInfo;
import de.belsanex.g4b.offline.Util;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.stubs.StubServers;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.util.G4bTileSource;
import de.belsanex.g4b.util.OfflineCache;
import de.belsanex.g4b.util.OnlineCache;

/**
 * A route downloaded for offline use from its second action button, against the server
 * replacement and its tile stand-in, and the route used offline with the content service stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDownloadTest {

	/** Start of route 1 ("Kleine Domrunde"). */
	private static final double LAT = 51.57165, LON = 8.10690;

	/**
	 * The application after freshApp; its resources give the expected strings and drawables, and
	 * its private dirs hold the online cache.
	 */
	private Application app;

	@Before
	public void setUp() {
		TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- download and offline use ----

	@Test
	public void download_savesTheRouteItsPoisAndTheTiles_andTheListShowsTheRouteBlue() throws IOException {
		TabHostRouteDetail host = openFromList(1);
		AlertDialog question = pressDownload(host);
		// The question, titled in German, must come before anything downloads; its positive button
		// starts the download.
		assertEquals("Routen Download", shadowOf(question).getTitle().toString());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle(50);
		// After the answer the latest dialog is the progress dialog, which must close once the
		// completion alert shows.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// Waits up to 120 s, since the whole route is fetched along with its tiles.
		AlertDialog done = TestSupport.awaitAlert(120000);
		assertEquals("Fertig", shadowOf(done).getTitle().toString());
		assertFalse(progress.isShowing());
		// names() sorts the listings, so these lists are in alphabetical order, not download
		// order.
		assertEquals(Arrays.asList("1.json", "1.xml", "route_list.json"), names("routes"));
		assertEquals(Arrays.asList("7.json", "8.json", "9.json"), names("pois"));
		// containsAll rather than equals, so further files in these folders do not fail the test.
		assertTrue(names("images").containsAll(Arrays.asList("r1.jpg", "p7.jpg", "p7-innen.jpg", "p8.jpg", "kirche.png")));
		assertTrue(names("media").containsAll(Arrays.asList("dom.wav", "dom.mp4", "rathaus.wav")));
		// For zoom 0, 12 and 17, the tile that holds the route's start is read back from its
		// .png.tile path as a 256-pixel image.
		for (int z : new int[] { 0, 12, 17 }) {
			OSMTileInfo tile = Util.getMapTileFromCoordinates(LAT, LON, z);
			BufferedImage png = ImageIO.read(tourguide("tiles/" + z + "/" + tile.x + "/" + tile.y + ".png.tile"));
			assertEquals(256, png.getWidth());
			// The expected colour is built from the tile's own coordinates: red is z*15 mod 256
			// (180 for zoom 12), green is x mod 256, blue is y mod 256. Masking with 0xffffff
			// drops alpha, so a match proves that this exact tile lies under this path.
			assertEquals("the stand-in's colour for the tile", (z * 15 % 256) << 16 | (tile.x % 256) << 8 | tile.y % 256,
					png.getRGB(0, 0) & 0xffffff);
		}

		ListView list = TestSupport.startRouteList().getListView();
		// Drawables are compared by shared constant state: only the downloaded route, the first
		// row, gets the blue icon.
		assertSame(drawable(R.drawable.list_icon_route_blue), icon(list.getChildAt(1)));
		assertSame(drawable(R.drawable.list_icon_route), icon(list.getChildAt(2)));
	}

	@Test
	public void downloadedRoute_withTheServiceStopped_comesFromTheOfflineCache() throws Exception {
		// osmdroid fixes its tile folder when it loads; here the SD card is where that folder lies
		File sdCard = OpenStreetMapTileProviderConstants.OSMDROID_PATH.getParentFile();
		// The SD card is the parent of osmdroid's tile path, and external storage is pointed
		// there, so the download writes where the map reads offline tiles.
		assertTrue(sdCard.isDirectory() || sdCard.mkdirs());
		ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
		try {
			// Downloads once, then clears the online cache, resets the app and stops the server,
			// so anything shown afterwards can only come from the offline cache.
			download(openFromList(1));
			OnlineCache.getInstance().clearCache(0);
			TestSupport.freshApp();
			StubServers.stopContent();

			// the route list: nothing online, the downloaded list instead
			ListRoutenActivity list = TestSupport.startRouteList();
			// The list still shows route 1 with the blue icon, although the server is stopped.
			assertSame(drawable(R.drawable.list_icon_route_blue), icon(list.getListView().getChildAt(1)));

			// the route's details and GPX
			list.getListView().getChildAt(1).performClick();
			TabHostRouteDetail host = TestSupport.buildRoute(shadowOf(list).getNextStartedActivity());
			TestSupport.await(CurrentRoute::hasInstance);
			assertEquals("Kleine Domrunde", CurrentRoute.getRoute().getName());
			// The route from the cache matches the downloaded files: three POIs, four waypoints
			// and more than ten track points.
			assertEquals(3, CurrentRoute.getRoute().getPois().size());
			assertEquals(4, CurrentRoute.getRoute().getWayPoints().size());
			assertTrue(CurrentRoute.getRoute().getTrackPoints().size() > 10);

			// the map's tiles
			MapTileProviderBase tiles = offlineTiles(TestSupport.tab(host, 2));
			// The map's tile provider, read by reflection, must use the app's tile source and
			// deliver the zoom 17 tile at the start from disk.
			assertTrue(tiles.getTileSource() instanceof G4bTileSource);
			OSMTileInfo at = Util.getMapTileFromCoordinates(LAT, LON, 17);
			MapTile tile = new MapTile(17, at.x, at.y);
			TestSupport.await(() -> tiles.getMapTile(tile) != null);

			// a POI's details, pictures and audio: the nearest, the Dom
			ListPOIActivity pois = TestSupport.tab(host, 1);
			TestSupport.await(() -> pois.getAdapter().getCount() == 3);
			// Lays out the three rows, so child 0, the nearest POI, can be clicked.
			shadowOf(pois.getListView()).populateItems();
			pois.getListView().getChildAt(0).performClick();
			Intent started = TestSupport.awaitStarted();
			POI poi = (POI) started.getSerializableExtra("poi");
			// The POI handed to the detail screen must carry its long description even with the
			// server stopped.
			assertNotNull(poi.getLongDescription());
			TabHostPoiDetail detail = Robolectric.buildActivity(TabHostPoiDetail.class, started).setup().get();
			GridView grid = TestSupport.tab(detail, 1).findViewById(R.id.GridView);
			// Waits until the grid shows one item per image of the POI; each item must be loaded.
			TestSupport.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == poi.getImages().size());
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				assertNotNull(grid.getAdapter().getItem(i));
			}
			// The audio is expected in tourguide/media under the file name of the POI's first
			// media URL; MediaInfo(500, 0) registers it with a duration of 500 ms and no
			// preparation delay.
			String audio = tourguide("media/" + new File(poi.getMedia().get(0).getMediaURL()).getName()).getPath();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(500, 0));
			List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
			// Collects the shadow of every new player, so the last one created can be checked
			// after the tap.
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
			ListView audioList = ((ListActivity) TestSupport.tab(detail, 2)).getListView();
			shadowOf(audioList).populateItems();
			audioList.getChildAt(0).performClick();
			// The tapped audio must play from the local file path.
			assertEquals(DataSource.toDataSource(audio), players.get(players.size() - 1).getDataSource());
		} finally {
			StubServers.start();
			// Restarts the server and removes the SD card tree even when an assertion has failed.
			delete(sdCard);
		}
	}

	@Test
	public void aRouteWithAPoiWithoutIcon_downloadsToTheEnd() {
		// Route 2 has a POI without an icon; the download must still reach its completion alert
		// and save the GPX and both POIs.
		download(openFromList(2));
		assertTrue(tourguide("routes/2.xml").isFile());
		assertEquals(Arrays.asList("10.json", "11.json"), names("pois"));
	}

	// ---- error paths ----

	@Test
	public void withoutSdCardOrNetwork_aDialogSaysSoInsteadOfTheQuestion() {
		TabHostRouteDetail host = openFromList(1);
		// With storage removed, the button shows the SD-card dialog instead of the question.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AlertDialog noSdCard = pressDownload(host);
		assertEquals(app.getString(R.string.tour_guide_osm_no_sdcard_title), shadowOf(noSdCard).getTitle().toString());
		assertEquals(app.getString(R.string.check_sd_card_message), shadowOf(noSdCard).getMessage().toString());
		noSdCard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Storage is mounted again and the active network is removed, which gives the network
		// dialog instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlertDialog noNetwork = pressDownload(host);
		assertEquals(app.getString(R.string.tour_guide_osm_no_network_title), shadowOf(noNetwork).getTitle().toString());
		assertEquals(app.getString(R.string.tour_guide_osm_no_network_message), shadowOf(noNetwork).getMessage().toString());
		// Neither dialog closes the route screen.
		assertFalse(host.isFinishing());
	}

	@Test
	public void backDuringTheDownload_asks_andYesStopsIt_leavingNothingBehind() throws InterruptedException {
		TabHostRouteDetail host = openFromList(1);
		pressDownload(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle(50);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waits for the tiles folder, so the back press lands in the middle of the download rather
		// than before it starts.
		TestSupport.await(() -> tourguide("tiles").isDirectory());

		// Back on the progress dialog asks whether to cancel, and its positive button stops the
		// download.
		progress.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Abbrechen", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle(50);
		// the download's thread ends; its last file lies a moment before the clean-up
		CountDownLatch ended = new CountDownLatch(1);
		// The download runs on AsyncTask's serial executor, so a task queued behind it runs only
		// after it ends; awaiting the latch waits up to 30 s for that.
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		assertTrue(ended.await(30, TimeUnit.SECONDS));
		Thread.sleep(5);
		TestSupport.settle(100);

		assertFalse(progress.isShowing());
		// files() collects files recursively but skips folders, so empty folders may remain; the
		// empty list proves that no file was left.
		assertEquals(new ArrayList<String>(), files(tourguide(""), new ArrayList<String>()));
		// With nothing stored, the route list shows the plain icon again.
		assertSame(drawable(R.drawable.list_icon_route), icon(TestSupport.startRouteList().getListView().getChildAt(1)));
	}

	// ---- cache rules ----

	@Test
	public void aDownloadThatBreaksOff_leavesNoFileInEitherCache() throws Exception {
		// A loopback server on a free port with a backlog of 5; its thread answers exactly two
		// connections, one for saveImage and one for getImage.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				cutOff(server);
				cutOff(server);
			}).start();
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/img/halb.jpg";
			OfflineCache.initialize(app);
			try {
				// saveImage must throw IOException when the body ends early; a normal return fails
				// the test.
				OfflineCache.getInstance().saveImage(url);
				fail("the download broke off");
			} catch (IOException expected) {
			}
			// Neither the tourguide images folder nor the app's private images dir may keep the
			// partial file, and getImage returns null.
			assertFalse(tourguide("images/halb.jpg").exists());
			assertNull(ActivityUtilities.getImage(url, Robolectric.buildActivity(Activity.class).setup().get()));
			assertFalse(new File(app.getDir("images", 0), "halb.jpg").exists());
		}
	}

	@Test
	public void readingTheCaches_leavesNoFileOpen() throws Exception {
		OfflineCache.initialize(app);
		OnlineCache.initialize(app);
		// Both caches get an empty POI list, so every read succeeds.
		Files.writeString(tourguide("pois/poi_list.json").toPath(), "[]");
		Files.writeString(new File(app.getDir("pois", 0), "poi_list.json").toPath(), "[]");
		// Counts this process's open descriptors through /proc/self/fd, which exists only on
		// Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			OfflineCache.getInstance().getPOIList();
			OnlineCache.getInstance().getPOIList();
		}
		// 100 reads that each leaked a descriptor would add 100; fewer than 10 new ones allows for
		// files opened for other reasons meanwhile.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	// ---- helpers ----

	/** Answers one request with its head and a part of its body, then resets the connection. */
	private static void cutOff(ServerSocket server) {
		try (Socket socket = server.accept()) {
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			// Reads header lines up to the blank line that ends the request; a connection closed
			// early makes readLine return null and throw.
			while (!request.readLine().isEmpty()) {
			}
			// Promises 100000 bytes but sends only 1000 of them.
			socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes("ISO-8859-1"));
			socket.getOutputStream().write(new byte[1000]);
			socket.getOutputStream().flush();
			// Lingering on with a zero timeout makes the close send a reset, so the client sees
			// the connection break mid-body rather than a normal end.
			socket.setSoLinger(true, 0);
		} catch (IOException e) {
			// Wrapped as unchecked because the method runs inside a Runnable lambda.
			throw new UncheckedIOException(e);
		}
	}

	/** The route at the list's position (1 is the first row), opened by a tap on its row, loaded. */
	private TabHostRouteDetail openFromList(int position) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS is enabled with a last-known location at the route's start before the list
		// starts.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ListRoutenActivity list = TestSupport.startRouteList();
		list.getListView().getChildAt(position).performClick();
		TabHostRouteDetail host = TestSupport.buildRoute(shadowOf(list).getNextStartedActivity());
		// buildRoute starts the activity that the tap requested; waiting for CurrentRoute means
		// the route is loaded before the caller presses anything.
		TestSupport.await(CurrentRoute::hasInstance);
		return host;
	}

	/** Taps the route's second action button and returns the dialog it opens. */
	private AlertDialog pressDownload(TabHostRouteDetail host) {
		ArrayList<View> found = new ArrayList<View>();
		// The button is found by its content description, so its place in the layout does not
		// matter; get(0) fails when nothing matches.
		host.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.tabhost_route_download_of_the_route),
				View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		Dialog before = ShadowDialog.getLatestDialog();
		found.get(0).performClick();
		TestSupport.settle(50);
		// Fails when the tap opened no new dialog.
		assertTrue(ShadowDialog.getLatestDialog() != before);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A whole download, answered "Ja", up to its "Fertig". */
	private void download(TabHostRouteDetail host) {
		pressDownload(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle(50);
		// Waits up to 120 s for the completion alert and checks its title.
		assertEquals("Fertig", shadowOf(TestSupport.awaitAlert(120000)).getTitle().toString());
	}

	private static MapTileProviderBase offlineTiles(TourGuideOSMActivity map) throws ReflectiveOperationException {
		for (Overlay overlay : map.getOpenStreetMapView().getOverlays()) {
			if (overlay instanceof TilesOverlay) {
				// Reads osmdroid's private mTileProvider field from the first TilesOverlay found.
				Field provider = TilesOverlay.class.getDeclaredField("mTileProvider");
				provider.setAccessible(true);
				return (MapTileProviderBase) provider.get(overlay);
			}
		}
		throw new AssertionError("no offline tiles overlay");
	}

	private static File tourguide(String path) {
		// Downloaded content lies under tourguide/ on the current external storage directory,
		// which one test moves.
		return new File(Environment.getExternalStorageDirectory(), "tourguide/" + path);
	}

	private static List<String> names(String folder) {
		// list() returns null for a missing folder, which makes Arrays.asList throw; sorting lets
		// the assertions compare exact lists.
		List<String> names = new ArrayList<String>(Arrays.asList(tourguide(folder).list()));
		names.sort(null);
		return names;
	}

	/** The files (not folders) below dir. */
	private static List<String> files(File dir, List<String> found) {
		// listFiles gives null for a file or an unreadable folder, and the loop then adds nothing.
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory()) {
				files(children[i], found);
			} else {
				found.add(children[i].getPath());
			}
		}
		return found;
	}

	private static void delete(File file) {
		// Children are removed first because a folder must be empty to be deleted; failed deletes
		// are ignored.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	private Object drawable(int id) {
		// Drawables made from one resource share their constant state, so assertSame on it tells
		// which icon a row shows.
		return app.getResources().getDrawable(id).getConstantState();
	}

	private static Object icon(View row) {
		return ((ImageView) row.findViewById(R.id.listIcon)).getDrawable().getConstantState();
	}
}
