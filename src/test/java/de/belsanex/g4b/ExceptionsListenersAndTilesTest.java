/*
 * Tests a set of small app pieces: the status bar notification, the two error dialogs, shake
 * detection, the rotating image's vibration and the name of an offline tile. JUnit makes a new
 * instance for each test method, so every test gets its own activity and shake counter. Dialog
 * tests go through click(), which presses a button on the latest alert and drains the main looper
 * before any check. The tile test points Robolectric's external storage at osmdroid's folder
 * before it builds any path.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import de.belsanex.g4b.adapter.StatusbarAdapter;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.exceptions.ExceptionYesNo;
import de.belsanex.g4b.listener.ShakeEventListener;
import de.belsanex.g4b.pojo.Image;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.util.G4bTileSource;
import de.belsanex.g4b.view.MyRotateImageView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

/** Error dialogs, the status bar message, shake detection, the turning image and the offline tile names. */
@RunWith(RobolectricTestRunner.class)
public class ExceptionsListenersAndTilesTest {

	/**
	 * setup() takes the activity through create, start and resume, so dialogs can be shown on it
	 * and isFinishing() starts out false.
	 */
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Fails early if the dialog under test never showed, then drains the main looper so the
	 * click's posted work, such as dismissing, is done before the caller checks.
	 */
	private AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void statusbarMessageOpensItsPoi_withTheExtrasOfTheLatestMessage() {
		Intent first = new Intent(activity, TabHostPoiDetail.class).putExtra("hinweis", "eins");
		StatusbarAdapter.setStatusbarMessage(activity, "Tourguide", R.drawable.launcher, "Dom", "Am Dom", first,
				new POI("Dom", "", 51.5725, 8.106, new ArrayList<Image>(), null, null, 7, (Route) null));
		Intent second = new Intent(activity, TabHostPoiDetail.class).putExtra("hinweis", "zwei");
		StatusbarAdapter.setStatusbarMessage(activity, "Tourguide", R.drawable.launcher, "Rathaus", "Am Rathaus", second,
				new POI("Rathaus", "", 51.5722, 8.1046, new ArrayList<Image>(), null, null, 8, (Route) null));
		// Both messages use Config.STATUSBAR_ID, so the second replaces the first, and the
		// notification now shown must carry the extras of "zwei" and POI uid 8.
		Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(Config.STATUSBAR_ID);
		// getSavedIntent gives back the intent the PendingIntent was built from, so its extras can
		// be read directly.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("zwei", opens.getStringExtra("hinweis"));
		assertEquals(8, ((POI) opens.getSerializableExtra(Config.STATUSBAR_POI)).getUid());
	}

	@Test
	public void rotateImageKeepsItsAngleOverRedraws() {
		ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
		MyRotateImageView view = new MyRotateImageView(activity);
		// 90 degrees are shown as about 29: the band that vibrates 15 ms, at each redraw
		view.rotate(90);
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		for (int draw = 0; draw < 3; draw++) {
			// The recorded vibration is cleared before each draw, so a nonzero reading can only
			// come from that draw, which shows the angle is kept on the second and third redraw.
			ShadowVibrator.reset();
			view.draw(canvas);
			// The vibration is polled for up to 2000 ms rather than read at once, so a vibrate
			// that happens after draw() returns is still seen.
			TestSupport.await(() -> vibrator.getMilliseconds() > 0, 2000);
			assertEquals(15, vibrator.getMilliseconds());
		}
	}

	@Test
	public void simpleDialogButtonFinishesOnlyWhenAsked() {
		new ExceptionSimple(activity, "Fehler", "Keine Route", "OK", false);
		assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());
		// The first dialog was built with false, so pressing its button only dismisses it and the
		// same activity can still take the second dialog.
		assertFalse(activity.isFinishing());

		new ExceptionSimple(activity, "Fehler", "Keine Route", "OK", true);
		assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void yesNoDialogYesStaysNoFinishes() {
		// Yes is tested first because finishing cannot be undone; the No case must come last on
		// this shared activity.
		new ExceptionYesNo(activity, "Login", "Falsch", "Ja", "Nein");
		assertFalse(click(DialogInterface.BUTTON_POSITIVE).isShowing());
		assertFalse(activity.isFinishing());

		new ExceptionYesNo(activity, "Login", "Falsch", "Ja", "Nein");
		assertFalse(click(DialogInterface.BUTTON_NEGATIVE).isShowing());
		assertTrue(activity.isFinishing());
	}

	/**
	 * A one-element array, so the anonymous listener below can count shakes. It is zero at the
	 * start of each test.
	 */
	private final int[] shakes = new int[1];

	/**
	 * Converts the time to the nanoseconds a SensorEvent timestamp uses, e.g. 1100 ms becomes
	 * 1,100,000,000 ns.
	 */
	private void send(ShakeEventListener listener, long timeMs, float x, float y, float z) {
		listener.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, z }).setTimestamp(timeMs * 1000000L).build());
	}

	@Test
	public void shakeIsReportedRestAndWalkingAreNot() {
		ShakeEventListener listener = new ShakeEventListener();
		// registered before its listener is set: events are taken without one
		send(listener, 0, 30, 20, 9.81f);
		listener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
			@Override
			public void onShake() {
				shakes[0]++;
			}
		});
		// A reading at rest and a moderate one 100 ms later together stand for walking and must
		// give no shake. The count is still zero, so the strong reading sent before the listener
		// was set did not cause a delayed callback either.
		send(listener, 1000, 0, 0, SensorManager.GRAVITY_EARTH);
		send(listener, 1100, 3, 4, 14);
		assertEquals(0, shakes[0]);

		// A strong reading a second later is reported exactly once.
		send(listener, 2000, 30, 20, 9.81f);
		assertEquals(1, shakes[0]);
	}

	@Test
	public void tileSourceNamesTheTileDownloadManagerThreadSaved() throws Exception {
		// osmdroid fixes its tile folder once; the app's files lie on the same storage
		File external = OpenStreetMapTileProviderConstants.TILE_PATH_BASE.getParentFile()
				.getParentFile();
		// Two levels above TILE_PATH_BASE, so a path the app builds from Environment lands in the
		// same folder osmdroid reads tiles from.
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		G4bTileSource source = new G4bTileSource("", null, 0, 17, 256, ".png");

		// as DownloadManagerThread.downloadTile writes zoom 16, x 34420, y 21920
		File saved = new File(Environment.getExternalStorageDirectory().getPath() + "/"
				+ "tourguide/" + "/" + "tiles" + "/" + 16 + "/" + 34420 + File.separator + 21920
				+ "." + "png.tile");
		saved.getParentFile().mkdirs();
		// createNewFile returns true only when the file did not exist, so read.exists() below can
		// pass only because of this write.
		assertTrue(saved.createNewFile());

		// as MapTileFilesystemProvider reads it
		File read = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE,
				source.getTileRelativeFilenameString(new MapTile(16, 34420, 21920)) + ".tile");
		assertTrue(read.exists());
		// Canonical paths are compared, so the doubled separator in the saved path makes no
		// difference.
		assertEquals(saved.getCanonicalPath(), read.getCanonicalPath());
	}
}
