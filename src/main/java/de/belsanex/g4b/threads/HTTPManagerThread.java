/*
 * Base AsyncTask that holds the calling Activity, a message and an optional ProgressDialog. When
 * showProgress is true, the dialog is created and shown before the work starts and dismissed after
 * the result arrives. Subclasses share these fields and may replace both steps.
 */
package de.belsanex.g4b.threads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public abstract class HTTPManagerThread extends AsyncTask<Object, Object, Object> {

	protected final Activity activity;
	protected final boolean showProgress;
	protected String message;
	/**
	 * Null unless onPreExecute created it; onPostExecute checks the same showProgress flag before
	 * touching it.
	 */
	protected ProgressDialog dialog;

	public HTTPManagerThread(Activity activity, String message, boolean showProgress) {
		this.activity = activity;
		this.message = message;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress)
		{
			dialog = new ProgressDialog(activity);
			dialog.setMessage(message);
			dialog.show();
			// The dialog can be cancelled by the user, but that only closes the dialog and does
			// not cancel the task.
			dialog.setCancelable(true);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (showProgress)
			dialog.dismiss();
	}


}
