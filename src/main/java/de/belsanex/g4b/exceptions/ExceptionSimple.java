/*
 * Builds and shows an AlertDialog inside its constructor. Creating the object is the whole call,
 * and the object holds nothing afterwards.
 */
package de.belsanex.g4b.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Not a Throwable: shows an error dialog at once, with one button that closes it and, if asked
 * for, finishes the activity.
 */
public class ExceptionSimple {

	/**
	 * @param finishActivity true where the screen has nothing left to show without the failed
	 *            data; the button then also finishes the activity
	 */
	public ExceptionSimple(final Activity activity, String title, String message,
			String buttonText, final boolean finishActivity) {
		// The dialog belongs to the activity passed in, and that same activity is the one
		// finished.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finishActivity) {
							// finish() runs after dismiss(), so the dialog is closed before the
							// activity goes.
							activity.finish();
						}
					}
				}).show();
	}
}
