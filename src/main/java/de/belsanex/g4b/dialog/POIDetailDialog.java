/*
 * Pops up a dialog for a POI with its name, the given POA text followed by the POI description,
 * and the POI's first image at most 80 percent of the screen. Three buttons act on it: details
 * cancels and broadcasts CLICK_ON_POI carrying the POI, continue dismisses, and direction calls
 * ActivityUtilities.startBearing. A dismissed flag on the NearestPoiLocationListener is cleared in
 * onCreate and set again in onDismiss. Shaking the device cancels the dialog through an
 * accelerometer listener registered in onCreate and unregistered in onStop.
 */
package de.belsanex.g4b.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.belsanex.g4b.R;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.listener.NearestPoiLocationListener;
import de.belsanex.g4b.listener.ShakeEventListener;
import de.belsanex.g4b.pojo.Image;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.util.ActivityUtilities;

import java.util.ArrayList;

/**
 * 
 * Show POI in a dialog
 * 
 */

public class POIDetailDialog extends Dialog implements DialogInterface.OnDismissListener {

	private static final String TAG = POIDetailDialog.class.getSimpleName();

	private final Activity activity;

	private final POI poi;

	private final NearestPoiLocationListener nearestPoiLocationListener;

	private final String poa_description;

	private ShakeEventListener mSensorListener;

	private SensorManager mSensorManager;

	public POIDetailDialog(final Activity activity, final POI poi,
			final NearestPoiLocationListener nearestPoiLocationListener,
			SensorManager mSensorManager, final String poa_description) {
		super(activity);
		this.activity = activity;
		this.poi = poi;
		this.nearestPoiLocationListener = nearestPoiLocationListener;
		this.poa_description = poa_description;
		// Registering itself means cancel, dismiss and the dismiss in onStop all end in onDismiss,
		// which sets the listener's flag back.
		setOnDismissListener(this);
		this.mSensorManager = mSensorManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate POIDetailDialog");

		super.onCreate(savedInstanceState);
		addShakeListener();
		// Stays false while this dialog is on screen; onDismiss sets it to true again.
		nearestPoiLocationListener.setDialogDismissed(false);
		setContentView(R.layout.new_poi_dialog);
		setCancelable(true);
		setTitle(activity.getString(R.string.poi_appeared));
		TextView poiTitle = (TextView) findViewById(R.id.poiTitleText);
		String title = poi.getName();
		poiTitle.setText(title);
		TextView poiText = (TextView) findViewById(R.id.poiText);
		// The POA text comes first, separated from the POI description by one blank line.
		poiText.setText(poa_description + "\n\n" + poi.getDescription());

		ImageView image = (ImageView) findViewById(R.id.poiImage);

		ArrayList<Image> images = poi.getImages();
		Log.d(TAG, "Image should be displayed soon");
		// Only the first image is used; if it, its URL or the loaded drawable is null, the
		// ImageView stays empty.
		if (!images.isEmpty()) {
			Log.d(TAG, "Images are not empty");
			Image singleImage = poi.getImages().get(0);
			if (singleImage != null) {
				String imageUrl = singleImage.getUrl();
				Log.d(TAG, "singleImage != null " + imageUrl);
				if (imageUrl != null) {
					Drawable drawableFromURL = ActivityUtilities.getImage(
							imageUrl, activity);
					if (drawableFromURL != null) {
						Log.d(TAG, "drawableFromURL != null");
						Display display = ((WindowManager) activity
								.getSystemService(Context.WINDOW_SERVICE))
								.getDefaultDisplay();
						image.setMaxHeight((int) (display.getHeight() * 0.8));
						image.setMaxWidth((int) (display.getWidth() * 0.8));
						image.setImageDrawable(drawableFromURL);
					}
				}
			}
		}

		Button button = (Button) findViewById(R.id.poiDialogDetails);
		button.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDetailPOI();
			}
		});

		Button cancel_button = (Button) findViewById(R.id.poiDialogContinue);
		cancel_button
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		Button direction_button = (Button) findViewById(R.id.poiDialogDirection);
		direction_button
				.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityUtilities.startBearing(activity, poi);
					}
				});
	}

	/**
	 * Registers a new listener on each call, at the UI sensor rate; onStop unregisters it, and a
	 * shake cancels the dialog, which also runs onDismiss.
	 */
	private void addShakeListener() {
		mSensorListener = new ShakeEventListener();
		mSensorManager.registerListener(mSensorListener,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
			@Override
			public void onShake() {
				cancel();
			}
		});
	}

	/**
	 * The dialog closes before the broadcast goes out; receivers find the POI as a Serializable
	 * under Config.POI.
	 */
	protected void startDetailPOI() {
		cancel();

		Intent mainActivityIntent = new Intent(Config.CLICK_ON_POI);

		Bundle b = new Bundle();
		b.putSerializable(Config.POI, poi);

		mainActivityIntent.putExtras(b);

		activity.sendBroadcast(mainActivityIntent);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop PoiDetailDialog");
		super.onStop();
		// Unregistering here pairs with the registration in onCreate so the accelerometer stops
		// delivering after the dialog is stopped.
		mSensorManager.unregisterListener(mSensorListener);
		// Dismissing on stop makes sure onDismiss has run and the listener's flag is set even when
		// the dialog was stopped without a button.
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d(TAG, "dialog is dismissed");
		nearestPoiLocationListener.setDialogDismissed(true);
	}

	public POI getPoi() {
		return poi;
	}
}
