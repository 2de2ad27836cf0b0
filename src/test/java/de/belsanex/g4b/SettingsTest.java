/*
 * Drives SettingsActivity, started from its own launcher intent in Robolectric, and checks that
 * tapping its rows changes stored state. setUp resets the app statics through TestSupport.freshApp
 * before it builds the activity, so each test starts from the default preferences. The tap helper
 * finds a preference's row in the ListView and clicks it, which is how every test toggles a switch
 * or clears the caches. Results are read back from the default SharedPreferences and from files on
 * disk.
 */
package de.belsanex.g4b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import de.belsanex.g4b.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The settings screen as its own launcher entry starts it: clearing the caches and the three
 * switches.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Context context;
	private SettingsActivity settings;
	/**
	 * The switches store their values in this default preference store, so each test reads it
	 * after a tap.
	 */
	private SharedPreferences preferences;

	@Before
	public void setUp() {
		// This must run before the activity is built, because it starts StubServers, mounts
		// external storage and nulls the singletons the activity may pick up.
		TestSupport.freshApp();
		context = RuntimeEnvironment.getApplication();
		// This is the same action and category a home-screen launch sends, aimed explicitly at
		// SettingsActivity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(context, SettingsActivity.class.getName());
		settings = Robolectric.buildActivity(SettingsActivity.class, launcher).setup().get();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Taps the preference's row in the settings list. */
	private void tap(String key) {
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		// Rows are matched by object identity against the adapter items. A key whose preference is
		// not in the list falls through to fail.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				// getChildAt counts only the visible children, so the adapter position is shifted
				// by the first visible one. The position also serves as the row id.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				return;
			}
		}
		fail("no row " + key);
	}

	private static File cached(File dir) throws IOException {
		File file = new File(dir, "alt.json");
		assertTrue(file.createNewFile());
		// The file is back-dated by one minute (60000 ms), so it is already older than the tap.
		// createNewFile returns false for an existing file, which fails the test.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 60000));
		return file;
	}

	@Test
	public void clearCacheEmptiesOnlineAndOfflineCache() throws IOException {
		File online = cached(context.getDir("routes", 0));
		// The offline cache lives under tourguide/routes on external storage, which freshApp
		// mounted. mkdirs runs only when the directory is missing.
		File offlineDir = new File(Environment.getExternalStorageDirectory(), "tourguide/routes");
		assertTrue(offlineDir.isDirectory() || offlineDir.mkdirs());
		File offline = cached(offlineDir);

		tap("clearcache");

		assertFalse(online.exists());
		assertFalse(offline.exists());
		// Besides deleting both files, the tap sets the row's summary to the cache_cleared text.
		assertEquals(context.getString(R.string.cache_cleared), settings.findPreference("clearcache").getSummary());
	}

	@Test
	public void switchesAreStoredAndSpeechIsAnnouncedWhenTheEngineIsReady() {
		// Speech mode starts out on, so the first tap turns it off. Each getBoolean default is the
		// opposite of the expected value, so a missing key fails the check.
		assertTrue(preferences.getBoolean(Config.TTSMODE, false));
		tap(Config.TTSMODE);
		assertFalse(preferences.getBoolean(Config.TTSMODE, true));

		// the engine check that onStart asked for passes, then speech is switched on again
		Intent check = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// A pass result answers the engine-data check, and only then is speech switched back on.
		shadowOf(settings).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		tap(Config.TTSMODE);
		assertTrue(preferences.getBoolean(Config.TTSMODE, false));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Robolectric does not call onInit by itself, so the test feeds it SUCCESS; the
		// announcement checked next is the text spoken after that.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("TTS aktiviert!", shadowOf(tts).getLastSpokenText());

		// Simulation and offline modes start off. One tap each turns them on, and a second tap
		// turns them off again.
		tap(Config.SIMULATIONMODE);
		tap(Config.OFFLINEMODE);
		assertTrue(preferences.getBoolean(Config.SIMULATIONMODE, false));
		assertTrue(preferences.getBoolean(Config.OFFLINEMODE, false));
		tap(Config.SIMULATIONMODE);
		tap(Config.OFFLINEMODE);
		assertFalse(preferences.getBoolean(Config.SIMULATIONMODE, true));
		assertFalse(preferences.getBoolean(Config.OFFLINEMODE, true));
	}
}
