/*
 * Shows the destination from the launching intent's "destination" extra on an osmdroid map,
 * together with the user's own position, a scale bar and built-in and multi-touch zoom controls.
 * onCreate builds a new MapView, resets the shared item list to the destination alone, then adds
 * the own-location overlay, the item overlay and the scale bar to the map's overlay list in that
 * order. The map, the location overlay and the item list are static and reachable through static
 * getters, so other classes see the objects of the most recently created instance. On the first
 * window focus gain the map is positioned once, either from the user's fix or on the destination.
 */
package de.belsanex.haptimap.bearing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.belsanex.haptimap.bearing.listener.ItemGestureListener;
import de.belsanex.haptimap.bearing.pojo.BPOI;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class OSMActivity extends Activity {

	private BPOI destinationPOI;
	private RelativeLayout relativeLayout;
	private static MyLocationOverlay myLocationOverlay;
	private ScaleBarOverlay scaleBarOverlay;
	private static MapView openStreetMapView;
	private static ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	public static boolean addPOIMode = false;
	public static boolean isClickableForPOI = false;
	public static boolean oneStart = true;
	private ItemizedOverlayWithFocus<OverlayItem> itemizedOverlay;

	private ResourceProxy mResourceProxy;
	GeoPoint fb4 = new GeoPoint(51494995, 7419649);

	public static ArrayList<OverlayItem> getItems() {
		return items;
	}

	public static MapView getOpenStreetMapView() {
		return openStreetMapView;
	}

	public static MyLocationOverlay getMyLocationOverlay() {
		return myLocationOverlay;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 256 is passed as the tile size in pixels; each creation replaces the static map view
		// that the getters return.
		openStreetMapView = new MapView(this, 256);
		// The flag is static, so it must be reset here; otherwise a second instance would skip the
		// first-focus positioning in onWindowFocusChanged.
		oneStart = true;
		mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		// clear overlay items
		items.clear();
		// retrieve destination point
		Intent prev = (Intent) getIntent()
				.getParcelableExtra("prev_intent");
		// The parent intent must carry a serializable BPOI under "destination"; without it this
		// line or the item creation below throws.
		destinationPOI = (BPOI) prev.getExtras().getSerializable(
				"destination");

		// The POI description becomes the item title with an empty snippet, and its latitude and
		// longitude in degrees form the item position.
		OverlayItem overlayItem = new OverlayItem(destinationPOI
				.getDescription(), "", new GeoPoint(destinationPOI.getLat(),
						destinationPOI.getLon()));
		// After the clear and this add, the static list holds exactly this one item, and the
		// itemized overlay added later wraps this same list.
		items.add(overlayItem);

		createLayout();
		addMyLocationOverlay();
		addItemizedOverlay();
		addScaleBar();
		setPreferences();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	private void addScaleBar() {
		scaleBarOverlay = new ScaleBarOverlay(this, mResourceProxy);
		openStreetMapView.getOverlays().add(scaleBarOverlay);
		// The x offset is half the screen width minus half the horizontal dpi; for example, with a
		// 480 pixel wide screen and an xdpi of 240 it is 240 − 120 = 120, with 10 as the y offset.
		scaleBarOverlay.setScaleBarOffset(scaleBarOverlay.screenWidth / 2
				- scaleBarOverlay.xdpi / 2.0f, 10.0f);
		scaleBarOverlay.setMetric();
	}

	private void addMyLocationOverlay() {
		myLocationOverlay = new MyLocationOverlay(getBaseContext(),
				openStreetMapView, mResourceProxy);
		myLocationOverlay.enableFollowLocation();
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
		// 50 and 100 are set as the minimum distance and minimum time between location updates of
		// the overlay.
		myLocationOverlay.setLocationUpdateMinDistance(50);
		myLocationOverlay.setLocationUpdateMinTime(100);
		openStreetMapView.getOverlays().add(myLocationOverlay);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates and the compass are toggled on pause and resume. Follow mode stays
		// enabled.
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
	}

	private void addItemizedOverlay() {
		itemizedOverlay = new ItemizedOverlayWithFocus<OverlayItem>(items,
				new ItemGestureListener(), mResourceProxy);
		// Tapping an item gives it the overlay's focus.
		itemizedOverlay.setFocusItemsOnTap(true);
		openStreetMapView.getOverlays().add(itemizedOverlay);
	}

	private void setPreferences() {
		openStreetMapView.setBuiltInZoomControls(true);
		openStreetMapView.setMultiTouchControls(true);
	}

	public void createLayout() {
		relativeLayout = new RelativeLayout(this);
		relativeLayout.addView(openStreetMapView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(relativeLayout);
	}

	/**
	 * The first focus gain after onCreate centres and zooms the map; later focus changes keep the
	 * user's pan and zoom.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Nothing happens on focus loss or after the first positioning, since oneStart is then
		// false until the next onCreate.
		if (!hasFocus || !oneStart) {
			return;
		}
		oneStart = false;
		// getMyLocation is null while the overlay has no fix yet, which leads to the fallback
		// branch.
		if (myLocationOverlay.getMyLocation() != null) {
			openStreetMapView.getController().setCenter(
					myLocationOverlay.getMyLocation());
			// The box is spanned by the user's position and the destination. The first zoomOut then
			// widens the view by a level so both points fit; osmdroid ignores the second, which comes
			// while the first animates.
			BoundingBoxE6 bbox = new BoundingBoxE6(myLocationOverlay
					.getMyLocation().getLatitudeE6() / 1e6, destinationPOI
							.getLon(), destinationPOI.getLat(),
							myLocationOverlay.getMyLocation().getLongitudeE6() / 1e6);
			openStreetMapView.getController().zoomToSpan(bbox);
			// Centred again: a centre set before zooming in is only as exact as a pixel at the old
			// zoom (the zoomOut animations keep it).
			openStreetMapView.getController().setCenter(
					myLocationOverlay.getMyLocation());
			openStreetMapView.getController().zoomOut();
			openStreetMapView.getController().zoomOut();
		} else {
			Toast.makeText(this, "TOast2", Toast.LENGTH_LONG).show();
			// Without an own position the map is shown at zoom level 9, centred on the
			// destination.
			openStreetMapView.getController().setZoom(9);
			openStreetMapView.getController().setCenter(
					new GeoPoint(destinationPOI.getLat(), destinationPOI.getLon()));
		}
		openStreetMapView.invalidate();
	}
}
