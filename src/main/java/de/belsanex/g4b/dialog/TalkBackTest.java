/*
 * Asks to enable a screen reader when none is active, all from the constructor. The check queries
 * installed services with the spoken-feedback accessibility action and category and asks each
 * one's status provider whether it is on. If none reports active, a dialog offers to use one: yes
 * saves true in the default SharedPreferences under TALKBACKACTIVE and opens the system
 * accessibility settings, no saves false. Either button closes the dialog afterwards.
 */
package de.belsanex.g4b.dialog;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.belsanex.g4b.R;
import de.belsanex.g4b.config.Config;

import java.util.List;

/**
 * Checks whether a screen reader is active and offers to enable one
 */
public class TalkBackTest {

	private static final String SCREENREADER_INTENT_ACTION = "android.accessibilityservice.AccessibilityService";
	private static final String SCREENREADER_INTENT_CATEGORY = "android.accessibilityservice.category.FEEDBACK_SPOKEN";

	private final Context context;

	public TalkBackTest(Context context) {
		this.context = context;
		// Creating an instance may show an AlertDialog at once, so the context must be able to
		// host a dialog.
		init();
	}

	private void init() {
		// only ask for activation if no screen reader is active
		if (!isScreenReaderActive()) {
			openAccessibilitySettings();
		}
	}

	private void openAccessibilitySettings() {

		// AlertDialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context
				.getString(R.string.talkback_want_to_use));
		builder.setPositiveButton(
				context.getString(R.string.talkback_positive_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The preference becomes true when the user agrees, before any service is
						// actually switched on in the settings.
						saveTalkBackPreference(true);

						// Accessibilty activation
						Intent goToSettings = new Intent(
								android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
						context.startActivity(goToSettings);
						dialog.cancel();
					}
				});

		builder.setNegativeButton(
				context.getString(R.string.talkback_negative_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveTalkBackPreference(false);
						dialog.cancel();
					}
				});
		builder.show();
	}

	public void saveTalkBackPreference(boolean activeTalkBack) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(Config.TALKBACKACTIVE, activeTalkBack);
		// commit writes the value synchronously; its success result is not checked.
		edit.commit();
	}

	private boolean isScreenReaderActive() {

		Intent screenReaderIntent = new Intent(SCREENREADER_INTENT_ACTION);
		screenReaderIntent.addCategory(SCREENREADER_INTENT_CATEGORY);
		List<ResolveInfo> screenReaders = context.getPackageManager()
				.queryIntentServices(screenReaderIntent, 0);

		ContentResolver cr = context.getContentResolver();
		Cursor cursor;
		boolean screenReaderActive = false;
		for (ResolveInfo screenReader : screenReaders) {
			cursor = cr.query(
					Uri.parse("content://"
							+ screenReader.serviceInfo.packageName
							+ ".providers.StatusProvider"), null, null, null,
					null);
			if (cursor == null)
				continue;
			// a provider without rows tells nothing
			int status = cursor.moveToFirst() ? cursor.getInt(0) : 0;
			cursor.close();
			if (status == 1) {
				screenReaderActive = true;
				break;
			}
		}

		return screenReaderActive;
	}
}
