/*
 * Shows a POIDetailDialog before the task starts, then waits in the background for
 * Config.MAXTIME_FOR_POI_DIALOG milliseconds, and afterwards closes the dialog if it is still
 * open. The run flag, read through isPoiDetailDialogThreadRun, tells callers whether the task
 * still holds the dialog open.
 */
package de.belsanex.g4b.threads;

import android.os.AsyncTask;

import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.dialog.POIDetailDialog;

public class PoiDetailDialogThread extends AsyncTask<Object, Object, Object> {

	private static final int SLEEPINGTIME = 1000;
	private int sleptTime = 0;
	private final POIDetailDialog poiDetailDialog;
	private boolean run;
	

	public PoiDetailDialogThread(POIDetailDialog poiDetailDialog) {
		this.poiDetailDialog = poiDetailDialog;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.poiDetailDialog.show();
		this.run = true;
	}


	@Override
	protected Object doInBackground(Object... arg0) {
		// The 45000 ms of MAXTIME_FOR_POI_DIALOG are 45 passes of 1000 ms. An interrupt only logs,
		// so it does not end the wait early.
		while (sleptTime < Config.MAXTIME_FOR_POI_DIALOG) {
			// The counter rises before each sleep, so the number of one-second passes is the limit
			// divided by 1000, rounded up.
			sleptTime += SLEEPINGTIME;
			try {
				Thread.sleep(SLEEPINGTIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (this.poiDetailDialog.isShowing()) {
			this.poiDetailDialog.dismiss();
			// Cleared only here, so if the dialog was already closed, run stays true after the
			// task ends.
			this.run = false;
		}
	}
	
	public boolean isPoiDetailDialogThreadRun() {
		return run;
	}
}
