package de.belsanex.g4b;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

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

import org.robolectric.shadows.ShadowEnvironment;

/** Shared by the tests: the server replacement, a fresh app state, and time for the loader threads. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the server replacement, mounts the SD card and resets the app's statics. */
	public static void freshApp() {
		StubServers.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		Config.FULLSCREENMODE = false;
		Config.POIDETAIL_TEXTTOSPEECH = false;
	}

	/** Runs the main looper until the given time has passed, so that background loaders finish. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	private static void clear(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
