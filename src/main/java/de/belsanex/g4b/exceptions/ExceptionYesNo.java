/*
 * Builds and shows a two-button AlertDialog inside its constructor; the object keeps no state and
 * needs no further call.
 */
package de.belsanex.g4b.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Not a Throwable: shows a question dialog at once. Yes closes it so the user can try again, no
 * finishes the activity.
 */
public class ExceptionYesNo {

	public ExceptionYesNo(final Activity activity, String title, String message,
			String yesText, String noText) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only closes the dialog; the activity stays as it is.
						dialog.dismiss();
					}
				})
				.setNegativeButton(noText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog is dismissed first, and then the screen that asked is
						// finished.
						activity.finish();
					}
				}).show();
	}
}
