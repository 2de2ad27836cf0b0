/*
 * Preference screen built from R.xml.preferences, with two toggles handled in code. Switching on
 * clearcache empties the online cache and, when an SD card is present, the offline cache; the
 * preference's summary reports the outcome. onStop writes clearcache back to false, so the toggle
 * acts like a one-time button. Switching on ttsmode depends on ttsavailable. onStart asks the TTS
 * engine to check its voice data, and onActivityResult sets the flag when that check passes.
 * Without the flag the user is sent to install the voice data. With it, a TextToSpeech instance is
 * created and speaks a German confirmation.
 */
package de.belsanex.g4b;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ListView;

import de.belsanex.g4b.exceptions.NotInitializedException;
import de.belsanex.g4b.util.OfflineCache;
import de.belsanex.g4b.util.OnlineCache;
import de.belsanex.g4b.util.Utilities;

import java.util.Locale;

/**
 * Diese Klasse dient zur Verwaltung von Benutzer Einstellungen.
 *
 */
public class SettingsActivity extends PreferenceActivity implements TextToSpeech.OnInitListener {
	

	/**
	 * Request code that ties the data check started in onStart to its answer in onActivityResult.
	 */
	public static final int MY_DATA_CHECK_CODE = 1;
	private TextToSpeech mTts = null;
	/**
	 * Stays false until a check result reports CHECK_VOICE_DATA_PASS; nothing here sets it back to
	 * false.
	 */
	private boolean ttsavailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.android_Theme_Light_MyPreferences);
		addPreferencesFromResource(R.xml.preferences);

		final Preference pref = findPreference("clearcache");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {


			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				//Check if clear cache flag should be set or not
				boolean retVal = false;
				// A true value clears the caches and returns true, so the checked state is stored.
				// Any other value returns false and is refused, and only onStop resets the flag.
				if (newValue.toString() == "true") {
					retVal = true;
                    try {
                        //Clear online cache (Settings may be the first screen of the process)
                        OnlineCache.initialize(SettingsActivity.this);
                        OnlineCache.getInstance().clearCache(0);
                        //Clear offline cache (if sd card is available)
                        if (Utilities.isSDCardAvailable()) {
                            OfflineCache.initialize(SettingsActivity.this);
                            // initialize can leave the offline cache uninitialized, so
                            // isInitialized is checked before getInstance is called.
                            if (OfflineCache.isInitialized()) {
                                OfflineCache.getInstance().clearCache(0);
                            }
                        }
                        Log.d("Cache", "Cache cleared");
                        pref.setSummary(R.string.cache_cleared);
                    } catch (NotInitializedException e) {
                        Log.w("Cannot clear cache: ", e);
                        pref.setSummary("" + e); //$NON-NLS-1$
                    }
				}
				return retVal;
			}
		});
		final Preference ttspref = findPreference("ttsmode");
		ttspref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean retVal = true;
				if (newValue.toString() == "true") {
					// Without confirmed voice data, the change is refused and the system's TTS
					// data installer opens. ttsavailable can turn true only after a later check
					// passes, and onStart repeats that check when the screen is shown again.
					if(!ttsavailable)
					{
						retVal = false;
						Log.d("wichtig", "onPreferenceChange 1");
						Intent installIntent = new Intent();
						installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
						startActivity(installIntent);
					}
					else
					{	
						retVal = true;
						// With voice data present, the toggle is accepted. activateTTS either
						// creates the engine or, if one exists, speaks again.
						activateTTS();
					}
				
				} 
				return retVal;
			}
		});

		final ListView listView = getListView();
		listView.setSelector(R.drawable.settings_item_selector);
		listView.setBackgroundResource(R.drawable.row_background_settings);
		listView.setDivider(getResources().getDrawable(R.drawable.divider));
		listView.setFadingEdgeLength(0);
		listView.setScrollingCacheEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MY_DATA_CHECK_CODE) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Log.d("wichtig", "resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS");
				ttsavailable = true;

			} 
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// Runs on every start, so returning from the installer triggers a fresh data check.
		startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
	}

	@Override
	public void onStop() {
		SharedPreferences settings = getSharedPreferences("de.belsanex.g4b_preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Resetting the stored flag lets the next check on the clearcache toggle trigger another
		// clearing.
		editor.putBoolean("clearcache", false);

		editor.commit();
		super.onStop();
	}
	
    @Override
    protected void onDestroy() {
        // Shuts down the engine created by activateTTS, if one was made.
        if (mTts != null) {
            mTts.shutdown();
        }
        super.onDestroy();
    }
    
	private void activateTTS() {
		// The first activation only creates the engine; speaking waits for onInit to report
		// success.
		if (mTts == null) {
				mTts = new TextToSpeech(this, this);
		} else {
			speakActivationMessage();
		}
	}
	
	public void onInit(int status) {
	    if (status == TextToSpeech.SUCCESS) {
			speakActivationMessage();
	    } else {
	    	// On failure the instance is dropped, so the next activation tries again, and ttsmode
	    	// is stored as false.
	    	mTts = null;
	    	final SharedPreferences ttspref = findPreference("ttsmode").getSharedPreferences();
			final SharedPreferences.Editor editor = ttspref.edit();
			editor.putBoolean("ttsmode", false);
			editor.commit();
	    }
	}
	
	private void speakActivationMessage() {
		// The language is set to German on every call. QUEUE_FLUSH drops any speech still queued
		// before this text is spoken.
		mTts.setLanguage(Locale.GERMAN);
		final String myText1 = "TTS aktiviert!";
		mTts.speak(myText1, TextToSpeech.QUEUE_FLUSH, null);
	}
}
