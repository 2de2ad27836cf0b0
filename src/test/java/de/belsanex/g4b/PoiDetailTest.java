/*
 * Tests the POI detail screen by driving the real list. startList launches TabHostPoiList with a
 * launcher intent and waits for six rows in its second tab. clickRow taps a row, and waitForStart
 * polls the application's started intents until the detail screen's intent appears; the test then
 * builds the screen from it. setUp adds an orientation sensor and a MediaPlayer create listener
 * that fills players, so last() always gives the newest player. Media tests register a duration,
 * an error or an exception for a stub-server URL before anything plays it, and tearDown removes
 * the static listener.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import de.belsanex.g4b.pojo.Category;
import de.belsanex.g4b.pojo.Image;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.provider.TTSProvider;
import de.belsanex.g4b.stubs.StubServers;
import de.belsanex.g4b.view.TappableSurfaceView;
import de.belsanex.haptimap.bearing.GeigerSoundActivity;

/**
 * A POI's detail, opened from a row of the POI list (TabHostPoiList from its launcher entry), and
 * its four tabs: description, pictures, audio and video.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailTest {

	/** Due west of the St.-Patrokli-Dom. */
	private static final double[] WEST_OF_DOM = { 51.57255, 8.1030 };

	private Application app;
	/**
	 * Players in the order they were created. last() reads the newest, so it throws if nothing was
	 * created yet.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		TestSupport.freshApp();
		app = RuntimeEnvironment.getApplication();
		// Without this sensor, getDefaultSensor(TYPE_ORIENTATION) in the arrow test would find
		// none to send events for.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		// The create listener is static in ShadowMediaPlayer; clearing it keeps later tests from
		// adding players to this instance's list.
		ShadowMediaPlayer.setCreateListener(null);
	}

	@Test
	public void aListRowOpensThePoiWithItsArrowAndFourTabs() {
		TabHostPoiDetail detail = openFromList("St.-Patrokli-Dom");
		assertEquals("St.-Patrokli-Dom",
				((TextView) detail.findViewById(R.id.tabhost_for_poi_actionbar_text)).getText().toString());
		assertEquals(4, detail.getTabWidget().getTabCount());
		assertEquals(POIDetailDescriptionActivity.class, TestSupport.tab(detail, 0).getClass());
		assertEquals(POIDetailPictureActivity.class, TestSupport.tab(detail, 1).getClass());
		assertEquals(POIDetailAudioActivity.class, TestSupport.tab(detail, 2).getClass());
		assertEquals(POIDetailVideoActivity.class, TestSupport.tab(detail, 3).getClass());

		// the arrow turns toward the POI from the position and the heading (north)
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider gets the position, so it reaches the screen whichever provider the screen
		// listens to.
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).simulateLocation(provider, PoiListTest.at(WEST_OF_DOM));
		}
		TestSupport.settle(50);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Orientation values of all zeros mean a heading of 0 degrees, i.e. north.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] { 0, 0, 0 }).build());
		View arrow = detail.findViewById(R.id.rotationButton);
		// Standing due west of the Dom and facing north, the POI lies east, so the arrow's private
		// degree field must read 90 within 1 degree.
		assertEquals(90f, (Float) ReflectionHelpers.getField(arrow, "degree"), 1f);

		// and starts the bearing
		assertTrue(arrow.performClick());
		Intent bearing = shadowOf(app).getNextStartedActivity();
		assertEquals(GeigerSoundActivity.class.getName(), bearing.getComponent().getClassName());
		assertNotNull(bearing.getSerializableExtra("destination"));
	}

	@Test
	public void aPoiThatCannotBeLoadedShowsADialog() {
		ListPOIActivity list = startList();
		// The content server is stopped only after the list has loaded, so the row still exists
		// but the POI behind it cannot be fetched. The finally block restarts the server for later
		// tests.
		StubServers.stopContent();
		try {
			clickRow(list, "Osthofentor");
			AlertDialog dialog = PoiListTest.waitForAlert();
			assertEquals(app.getString(R.string.no_poi_available_reason), PoiListTest.message(dialog));
		} finally {
			StubServers.start();
		}
	}

	@Test
	public void descriptionShowsTheGroupsWithAValueSpeaksThemAndOpensTheWebsite() {
		POIDetailDescriptionActivity description = TestSupport.tab(openFromList("St.-Patrokli-Dom"), 0);
		ExpandableListAdapter groups = description.getExpandableListAdapter();
		assertEquals(Arrays.asList(R.string.short_description_of_poi, R.string.long_description_of_poi,
				R.string.opening_hours, R.string.website_of_poi, R.string.responsible_authority,
				R.string.contact, R.string.attributes), groupIds(groups));
		// Group 6 is the attributes group; its single child holds the attributes joined by line
		// breaks.
		assertEquals("Eingang mit drei Stufen\nKeine Toilette\nBlindenführhunde erlaubt", groups.getChild(6, 0));

		// an opened group's text is spoken
		TextToSpeech tts = TTSProvider.getTTSProvider().getTts();
		assertNotNull(tts);
		// Calls the stored init listener with SUCCESS, as the engine would, before any text is
		// expected to be spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ExpandableListView list = description.getExpandableListView();
		list.expandGroup(2);
		// Expanding a group builds no child view until layout runs, and the text is checked only
		// after that.
		layout(list);
		assertEquals("Täglich 9 bis 18 Uhr, während der Gottesdienste keine Besichtigung.",
				shadowOf(tts).getLastSpokenText());

		// the website opens in the browser
		list.collapseGroup(2);
		list.expandGroup(3);
		layout(list);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
		list.performItemClick(list.getChildAt(flat), flat, 0);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.soest.de/", browser.getDataString());
	}

	@Test
	public void aWebsiteNameWithoutAnAddress_givesNoWebsiteGroup() {
		POI poi = new POI("Markt", "Der Marktplatz von Soest", 51.5717, 8.1062, new ArrayList<Image>(),
				new ArrayList<Category>(), null, 1, (Route) null);
		poi.setLink("Webseite der Stadt");
		// Built directly with the "poi" extra and without the list, since only the description's
		// groups are under test.
		Intent intent = new Intent(app, POIDetailDescriptionActivity.class).putExtra("poi", poi);
		POIDetailDescriptionActivity description = Robolectric.buildActivity(POIDetailDescriptionActivity.class, intent)
				.setup().get();
		assertEquals(Arrays.asList(R.string.short_description_of_poi), groupIds(description.getExpandableListAdapter()));
	}

	@Test
	public void descriptionOfASparsePoiHasOnlyItsGroups() {
		POIDetailDescriptionActivity description = TestSupport.tab(openFromList("Wiesenkirche"), 0);
		assertEquals(Arrays.asList(R.string.short_description_of_poi, R.string.opening_hours),
				groupIds(description.getExpandableListAdapter()));
	}

	@Test
	public void picturesShowInAGridAndATappedOneLarge() {
		POIDetailPictureActivity pictures = TestSupport.tab(openFromList("St.-Patrokli-Dom"), 1);
		GridView grid = pictures.findViewById(R.id.GridView);
		// Pictures arrive later, so this polls up to 250 rounds of settle(20) until the adapter
		// holds both.
		for (int i = 0; i < 250 && (grid.getAdapter() == null || grid.getAdapter().getCount() < 2); i++) {
			TestSupport.settle(20);
		}
		assertEquals(2, grid.getAdapter().getCount());
		assertNotNull(grid.getAdapter().getItem(0));
		assertNotNull(grid.getAdapter().getItem(1));

		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Dialog large = PoiListTest.waitForDialog(d -> d.findViewById(R.id.detail_img) != null);
		assertNotNull(((ImageView) large.findViewById(R.id.detail_img)).getDrawable());
		assertEquals("Westturm des Patrokli-Doms",
				((TextView) large.findViewById(R.id.detail_img_description)).getText().toString().trim());
	}

	@Test
	public void audioPlaysStopsAndPlaysAgainAfterItsEnd() {
		// MediaInfo(500, 0) is a 500 ms clip with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(media("dom.wav"), new MediaInfo(500, 0));
		POIDetailAudioActivity audio = TestSupport.tab(openFromList("St.-Patrokli-Dom"), 2);
		ListView list = audio.getListView();
		assertEquals(1, list.getAdapter().getCount());

		row(list).performClick();
		assertPlaying(true, list);
		row(list).performClick();
		assertEquals(State.STOPPED, shadowOf(last()).getState());
		assertPlaying(false, list);

		row(list).performClick();
		assertPlaying(true, list);
		// Idling 1 s goes past the clip's 500 ms, so it completes on its own, and the next click
		// must start it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertPlaying(false, list);
		row(list).performClick();
		assertPlaying(true, list);
	}

	@Test
	public void audioAfterARotation_playsInTheNewScreen_whichStopsItOnPause() {
		// 5000 ms, so the clip is still playing when the screen is paused.
		ShadowMediaPlayer.addMediaInfo(media("dom.wav"), new MediaInfo(5000, 0));
		ActivityController<TabHostPoiDetail> host = detailController("St.-Patrokli-Dom");
		// The audio tab is opened before recreate(), so the old screen has a live tab when it is
		// destroyed. The new tab is fetched afterwards.
		TestSupport.tab(host.get(), 2);
		host.recreate();
		POIDetailAudioActivity audio = TestSupport.tab(host.get(), 2);
		assertEquals(1, audio.getListView().getAdapter().getCount());

		row(audio.getListView()).performClick();
		TestSupport.settle(50);
		MediaPlayer player = last();
		assertTrue(player.isPlaying());
		host.pause();
		// END is ShadowMediaPlayer's state after release(), so pausing the new screen released the
		// player and did not merely stop it.
		assertEquals(State.END, shadowOf(player).getState());
	}

	@Test
	public void withEveryLocationProviderOff_thePoiOpens() {
		clickRow(startList(), "Wiesenkirche");
		ActivityController<TabHostPoiDetail> host = Robolectric.buildActivity(TabHostPoiDetail.class,
				waitForStart(TabHostPoiDetail.class)).create();
		LocationManager manager = (LocationManager) host.get().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, false);
		}
		host.start().resume();
		assertEquals(4, host.get().getTabWidget().getTabCount());
	}

	@Test
	public void anAudioPlaybackErrorShowsTheMediaErrorDialog() {
		MediaInfo info = new MediaInfo(5000, 0);
		// The error fires 100 ms into playback; idling 200 ms below passes that point.
		info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.addMediaInfo(media("dom.wav"), info);
		POIDetailAudioActivity audio = TestSupport.tab(openFromList("St.-Patrokli-Dom"), 2);

		row(audio.getListView()).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AlertDialog dialog = PoiListTest.waitForAlert();
		String text = PoiListTest.message(dialog);
		assertTrue(text, text.endsWith(app.getString(R.string.media_error_not_server_died)));
	}

	@Test
	public void aVideoPlaysFullScreenWithItsPanelAndClosesAtTheEnd() {
		ShadowMediaPlayer.addMediaInfo(media("dom.mp4"), new MediaInfo(10000, 0));
		VideoActivity video = startVideo();
		// The preloading dialog shows from the start and must be gone once the size callback has
		// started playback.
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // preloading_video

		surfaceIsReady(video);
		MediaPlayer player = last();
		// Called by hand, since no real decoder reports a video size here.
		video.onVideoSizeChanged(player, 320, 240);
		assertTrue(player.isPlaying());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		View panel = video.findViewById(R.id.bottom_panel);
		assertEquals(View.GONE, panel.getVisibility());
		tap(video.findViewById(R.id.surface));
		assertEquals(View.VISIBLE, panel.getVisibility());
		View button = video.findViewById(R.id.media);
		button.performClick();
		assertFalse(player.isPlaying());
		button.performClick();
		assertTrue(player.isPlaying());
		// After 4500 ms without a tap the panel is hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(View.GONE, panel.getVisibility());

		// Another 10 s takes playback past the clip's 10000 ms end, after which the activity
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(video.isFinishing());
	}

	@Test
	public void aVideoPausedInSight_isPreparedAgainOnResume_underOnePreloadingDialog() {
		ShadowMediaPlayer.addMediaInfo(media("dom.mp4"), new MediaInfo(10000, 0));
		ActivityController<VideoActivity> controller = videoController();
		VideoActivity video = controller.get();
		Dialog preloading = ShadowDialog.getLatestDialog();
		surfaceIsReady(video);

		// paused, as under a dialog: the surface stays
		controller.pause();
		// Pausing dismisses the first preloading dialog; resume must show a new one and prepare a
		// new player, which last() then returns.
		assertFalse(preloading.isShowing());
		controller.resume();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing());
		TestSupport.settle(50);
		video.onVideoSizeChanged(last(), 320, 240);
		assertTrue(last().isPlaying());
		assertFalse(again.isShowing());
	}

	@Test
	public void aVideoThatCannotBeOpened_showsTheErrorDialog() {
		// The registered IOException is thrown when this URL is set as the data source, so the
		// video never opens.
		ShadowMediaPlayer.addException(media("dom.mp4"), new IOException());
		surfaceIsReady(startVideo());
		AlertDialog dialog = PoiListTest.waitForAlert();
		String text = PoiListTest.message(dialog);
		assertTrue(text, text.endsWith(app.getString(R.string.media_error_unknown)));
	}

	@Test
	public void aVideoErrorShowsTheDialogAndCloses() {
		MediaInfo info = new MediaInfo(10000, 0);
		info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(media("dom.mp4"), info);
		VideoActivity video = startVideo();
		surfaceIsReady(video);
		video.onVideoSizeChanged(last(), 320, 240);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		AlertDialog dialog = PoiListTest.waitForAlert();
		String text = PoiListTest.message(dialog);
		assertTrue(text, text.endsWith(app.getString(R.string.media_error_unknown)));
		// Pressing OK on the error dialog is what finishes the video screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle(50);
		assertTrue(video.isFinishing());
	}

	private ListPOIActivity startList() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, TabHostPoiList.class.getName());
		TabHostPoiList host = Robolectric.buildActivity(TabHostPoiList.class, launcher).setup().get();
		ListPOIActivity list = TestSupport.tab(host, 1);
		// Six rows must be present before any clickRow, or the row may not exist yet.
		PoiListTest.waitForRows(list, 6);
		return list;
	}

	/** Taps the POI's row in the list, as the user does. */
	private static void clickRow(ListPOIActivity list, String name) {
		// Builds a fresh row view for the matching adapter position and clicks it, so the row's
		// own click handling runs. A name not in the list fails with an AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).getName().equals(name)) {
				list.getAdapter().getView(i, null, list.getListView()).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private TabHostPoiDetail openFromList(String name) {
		return detailController(name).get();
	}

	private ActivityController<TabHostPoiDetail> detailController(String name) {
		clickRow(startList(), name);
		Intent detail = waitForStart(TabHostPoiDetail.class);
		return Robolectric.buildActivity(TabHostPoiDetail.class, detail).setup();
	}

	private VideoActivity startVideo() {
		return videoController().get();
	}

	private ActivityController<VideoActivity> videoController() {
		POIDetailVideoActivity videos = TestSupport.tab(openFromList("St.-Patrokli-Dom"), 3);
		assertEquals(1, videos.getListView().getAdapter().getCount());
		row(videos.getListView()).performClick();
		return Robolectric.buildActivity(VideoActivity.class, waitForStart(VideoActivity.class)).setup();
	}

	private Intent waitForStart(Class<?> type) {
		// Each getNextStartedActivity call takes the intent off the queue, so an intent for
		// another class is dropped, not kept for a later wait. Polling stops after 250 rounds of
		// settle(20).
		for (int i = 0; i < 250; i++) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(type.getName())) {
				return next;
			}
			TestSupport.settle(20);
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	/** The surface that the host never creates. */
	private static void surfaceIsReady(VideoActivity video) {
		TappableSurfaceView surface = video.findViewById(R.id.surface);
		SurfaceHolder holder = surface.getHolder();
		// Calls surfaceCreated on every callback registered with the fake holder and hands over
		// the view's own holder.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		TestSupport.settle(50);
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at (10,10), 50 ms apart, dispatched straight to the view as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static View row(ListView list) {
		layout(list);
		// The first visible row; null if the list has no rows.
		return list.getChildAt(0);
	}

	private static void layout(View view) {
		// Settles first so pending adapter updates are in, then forces measure and layout at a
		// fixed 480 × 800, so the list has built its row views before getChildAt reads them.
		TestSupport.settle(20);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	private void assertPlaying(boolean playing, ListView list) {
		TestSupport.settle(20);
		View row = row(list);
		// Three signs must agree: the row's Media tag, the newest player and the icon, which is
		// orange only while playing.
		assertEquals(playing, ((de.belsanex.g4b.pojo.Media) row.getTag()).isPlaying());
		assertEquals(playing, last().isPlaying());
		ImageView icon = row.findViewById(R.id.listIcon);
		assertEquals(playing ? R.drawable.list_icon_audio_orange : R.drawable.list_icon_audio,
				shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	private MediaPlayer last() {
		return players.get(players.size() - 1);
	}

	private static DataSource media(String file) {
		// The URL must equal the one the app plays for the registered info, error or exception to
		// apply to it.
		return DataSource.toDataSource(StubServers.baseUrl() + "/media/" + file);
	}

	private List<Integer> groupIds(ExpandableListAdapter groups) {
		List<Integer> ids = new ArrayList<Integer>();
		// Maps each group title, in group order, back to the resource whose text equals it. A
		// title that matches none is skipped, so an unexpected group still shows up as a list that
		// differs from the expected one.
		for (int i = 0; i < groups.getGroupCount(); i++) {
			for (int id : new int[] { R.string.short_description_of_poi, R.string.long_description_of_poi,
					R.string.opening_hours, R.string.website_of_poi, R.string.responsible_authority,
					R.string.contact, R.string.attributes }) {
				if (app.getString(id).equals(groups.getGroup(i))) {
					ids.add(id);
				}
			}
		}
		return ids;
	}
}
