/*
 * Helpers the Robolectric tests share: resetting the app between tests, waiting for background
 * work, and building the screens the tests start from. freshApp belongs at the start of each
 * test's setup, because the app keeps its singletons in static fields that a previous test may
 * have filled; clear nulls them by reflection. settle drives the main looper in real time, and
 * waitFor and await poll a condition around it. The remaining helpers build on await to wait for
 * started activities, alert dialogs and loaded lists.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.listener.SingleLocationProvider;
import de.belsanex.g4b.pojo.CurrentLocation;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.preferences.LoginProvider;
import de.belsanex.g4b.provider.SattelFestRouteProvider;
import de.belsanex.g4b.provider.TTSProvider;
import de.belsanex.g4b.stubs.StubServers;
import de.belsanex.g4b.util.OfflineCache;
import de.belsanex.g4b.util.OnlineCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared by the tests: the server replacement, a fresh app state, and time for the loader threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the server replacement, mounts the SD card and resets the app's statics. */
	public static void freshApp() {
		StubServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each static is reset by its field name. If a field is renamed, clear throws
		// IllegalStateException, so this list has to follow the app's fields.
		clear(CurrentRoute.class, "instance");
		clear(CurrentLocation.class, "location");
		clear(OnlineCache.class, "instance");
		clear(OnlineCache.class, "routeDir");
		clear(OfflineCache.class, "instance");
		clear(OfflineCache.class, "isInitialized");
		clear(LoginProvider.class, "loginProvider");
		clear(TTSProvider.class, "ttsprovider");
		clear(SattelFestRouteProvider.class, "sattelFestRouteProvider");
		clear(SingleLocationProvider.class, "instance");
		// These Config flags are public statics, so a test that changed them would otherwise carry
		// the change into the next test.
		Config.FULLSCREENMODE = false;
		Config.POIDETAIL_TEXTTOSPEECH = false;
	}

	/** Runs the main looper until the given time has passed, so that background loaders finish. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			// idle runs everything queued on the main looper. The sleep then gives worker threads
			// real time to post more work, and the do-while makes at least one pass even when
			// millis is 0.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and settling stops early.
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Settles the main looper until the condition holds or the time is up; tells whether it holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		// The condition is checked before each settle and the deadline only after a failed check.
		// A condition that already holds returns true without settling, and the last settle can
		// run about 50 ms past the deadline.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); settle(50)) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
		}
		return true;
	}

	/** Like waitFor, but the test fails when the condition doesn't hold within the time. */
	public static void await(BooleanSupplier condition, long millis) {
		assertTrue("condition not reached within " + millis + " ms", waitFor(condition, millis));
	}

	/** Like await, up to ten seconds. */
	public static void await(BooleanSupplier condition) {
		await(condition, 10000);
	}

	/** The next activity the app starts, awaited. */
	public static Intent awaitStarted() {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one-element array keeps the
		// intent from the call that found it.
		await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The latest dialog, awaited until it is an alert (not a progress dialog). */
	public static AlertDialog awaitAlert(long millis) {
		// ProgressDialog is a subclass of AlertDialog, so the second test keeps a loading dialog
		// from counting.
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), millis);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Selects the host's tab, settles, and returns the tab's activity. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T tab(TabActivity host, int index) {
		host.getTabHost().setCurrentTab(index);
		// The selected tab's activity is started through the looper, so 200 ms of settling comes
		// before it is fetched.
		settle(200);
		return (T) host.getLocalActivityManager().getCurrentActivity();
	}

	/** The route list from its launcher entry, with its three routes loaded and its rows laid out. */
	public static ListRoutenActivity startRouteList() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), ListRoutenActivity.class.getName());
		ListRoutenActivity list = Robolectric.buildActivity(ListRoutenActivity.class, launcher).setup().get();
		// A background loader fills the list from StubServers, and the wait ends once the count
		// reaches three.
		await(() -> list.getListView().getCount() == 3);
		// Robolectric lays out no list rows by itself. populateItems creates the child views, so
		// tests can find and click them.
		shadowOf(list.getListView()).populateItems();
		return list;
	}

	/** A route's tabs, set up from the intent that opens them. */
	public static TabHostRouteDetail buildRoute(Intent intent) {
		return Robolectric.buildActivity(TabHostRouteDetail.class, intent).setup().get();
	}

	private static void clear(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A primitive boolean field cannot hold null, so it gets FALSE. Any other field type
			// has to be a reference.
			field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
