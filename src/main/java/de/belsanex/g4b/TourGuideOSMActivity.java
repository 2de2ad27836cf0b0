/*
 * Shows an osmdroid map in a RelativeLayout and keeps it in step with in-app broadcasts about
 * routes, POI lists, user positions, navigation and simulation. onCreate builds the map, an
 * optional offline tile overlay, the scale bar and multi-touch. onResume registers one receiver
 * and onStop unregisters it, so updates arrive only while the activity is resumed. The receiver's
 * branches share the fields followLocation, navigatorMode, isRouteMode, pois and lastPOI, and read
 * the static CurrentRoute and CurrentLocation holders. Route broadcasts add route, alert-point and
 * start/end overlays; POI broadcasts replace the POI overlay; position broadcasts redraw one
 * person marker and fill the routeinformation panel, which createLayoutsButtons inflates.
 */
package de.belsanex.g4b;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.listener.ItemGestureListener;
import de.belsanex.g4b.listener.SingleLocationProvider;
import de.belsanex.g4b.overlays.RouteOverlay;
import de.belsanex.g4b.pojo.CurrentLocation;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.pojo.TrackPoint;
import de.belsanex.g4b.pojo.WayPoint;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.util.G4bTileSource;
import de.belsanex.g4b.util.MyLocation;
import de.belsanex.g4b.util.OfflineCache;
import de.belsanex.g4b.util.Utilities;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class TourGuideOSMActivity extends Activity {

	private static final String TAG = TourGuideOSMActivity.class
			.getSimpleName();

	/**
	 * Created in onCreate with a tile size of 256; every overlay this class builds is appended to
	 * its overlay list, and osmdroid draws that list in order, so later overlays appear on top.
	 */
	private MapView openStreetMapView;

	/**
	 * Passed to the scale bar and to the POI, alert-point and start/end overlays.
	 */
	private ResourceProxy mResourceProxy;

	/**
	 * Non-null exactly while registered: registerActionBroadCastReceiver creates it only when null
	 * and unregisterBroadcastReceiver nulls it, so repeated onResume calls never register twice.
	 */
	private BroadcastReceiver broadCastReceiver;

	private RelativeLayout relativeLayout; 

	/**
	 * Holds at most one item, the current position marker; processNewPosition clears and refills
	 * it, then hands it to a fresh overlay.
	 */
	private ArrayList<OverlayItem> simulatedLocationOverlayItems = new ArrayList<OverlayItem>(
			1);
	/**
	 * Set in createLayout; createLayoutsButtons needs it to inflate the panel, so createLayout
	 * must run first.
	 */
	private LayoutInflater distanceInflater;
	/**
	 * Loaded in createLayoutsButtons; when each animation ends, its listener gives routeInfo a
	 * negative bottom margin.
	 */
	private Animation slide_menu_open;
	private Animation slide_menu_close;
	public android.widget.RelativeLayout.LayoutParams lpBottom;
	protected boolean isBottomMenuOpen = true;

	/**
	 * Null until the first position update; rebuilt on every update and taken off the map when
	 * navigation or simulation ends, but the field keeps its last value.
	 */
	private ItemizedIconOverlay<OverlayItem> simulatedLocationOverlay;

	/**
	 * Set by the navigator and simulation actions and cleared by simulation_stop and
	 * navigation_end.
	 */
	private boolean navigatorMode = false;

	/**
	 * Replaced by addPOIs; click_on_poi uses the received poi_id as an index into this list when
	 * no POI object is sent.
	 */
	private ArrayList<POI> pois = new ArrayList<POI>();
	
	/**
	 * When true, each position update pans the map to the new location; follow_location toggles it
	 * and the start and end actions set or clear it.
	 */
	protected boolean followLocation = false;

	/**
	 * True after new_route and false after new_poi_list; decides whether a POI click passes the
	 * current route's uid on to ActivityUtilities.processPOI.
	 */
	private boolean isRouteMode = true;

	/**
	 * Null until createLayoutsButtons first runs; after removeLayoutButtons it still refers to the
	 * detached panel, so findViewById then returns null and the text-view null checks skip the
	 * update.
	 */
	public View routeInfo;

	MyLocation myLocation = new MyLocation();

	private ItemizedIconOverlay<OverlayItem> itemizedPOIOverlay;

	/**
	 * Last POI a click_on_poi broadcast resolved.
	 */
	private POI lastPOI;

	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {

		@Override
		public void gotLocation(Location location) {
		}
	};

	/**
	 * First track point of the last route passed to processTrackAndAlertPointsForMap.
	 */
	private GeoPoint geoPointStartPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		openStreetMapView = new MapView(this, 256);
		mResourceProxy = new ResourceProxyImpl(getApplicationContext());

		// Must come first: it creates relativeLayout, which holds the map, sets the content view,
		// and sets distanceInflater, which createLayoutsButtons depends on.
		createLayout();
		
		// Added before the scale bar, so the scale bar draws above the offline tiles.
		addOfflineOverlay();	
		
		addScaleBarOverlay();

		setPreferences();

		// In full-screen mode the route information panel is shown at once instead of waiting for
		// a navigator or simulation broadcast.
		if (Config.FULLSCREENMODE){
			createLayoutsButtons();
		}

	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		// Inside the TabHostPoiList tab, the map centres at zoom 10 on the device's location, or
		// on the fixed fallback in zoomToLocation; the check compares simple class names.
		if (getParent() != null) {
			if (getParent().getClass().getSimpleName()
					.equals(TabHostPoiList.class.getSimpleName())) {
				zoomToLocation(10, null, false);
			}
		}
	}
	
	private void addOfflineOverlay(){
		
		// Stays false when there is no current route or the cache check throws, and the method
		// then returns without changing the map.
		boolean isRouteOffineCached=false;
		try{
			if(CurrentRoute.getRoute()!=null)
				isRouteOffineCached = (OfflineCache.getInstance().isRouteDownloaded(CurrentRoute.getRoute().getUid()));
		}catch(Exception e){
			Log.i(TAG, "Offline cache not accessible: " +e.getMessage());
		}

        if(!isRouteOffineCached){
            return;
        }
        
        try {

            // With the route cached, both the map and the tile provider are kept off the network,
            // so tiles come from G4bTileSource within Config.MIN_ZOOM to Config.MAX_ZOOM at 256
            // px.
            openStreetMapView.setUseDataConnection(false);
            ITileSource tileSource = new G4bTileSource("",null,Config.MIN_ZOOM, Config.MAX_ZOOM, 256,  ".png");

            MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext(),tileSource);

            tileProvider.setUseDataConnection(false);
            tileProvider.setTileSource(tileSource);
            TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, getBaseContext());
            // Tiles that are not loaded yet show no placeholder.
            tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
            tilesOverlay.setEnabled(true);
            openStreetMapView.getOverlays().add(tilesOverlay);
        } catch (Exception ex) {
            // Any failure while building the overlay is only logged, and the map keeps its default
            // tiles.
            Log.e(TAG, ex.getMessage());
        }
    }

    private void addScaleBarOverlay(){
        final ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(this, mResourceProxy);
        openStreetMapView.getOverlays().add(scaleBarOverlay);
        // The x offset is half the screen width minus half of xdpi, one inch in pixels; for
        // example, a 1080 px wide screen at 400 dpi gives 540 - 200 = 340 px, with 10 px from the
        // top.
        scaleBarOverlay.setScaleBarOffset(scaleBarOverlay.screenWidth / 2 - scaleBarOverlay.xdpi / 2.0F, 10.0F);
        scaleBarOverlay.setMetric();
    }

	@Override
	protected void onStop() {
		// Broadcasts sent while the activity is stopped are not received; onResume registers
		// again.
		unregisterBroadcastReceiver();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Clearing the static flag means a later onCreate does not build the panel at once.
		Config.FULLSCREENMODE = false;

		Activity parent = this.getParent();
		if (parent != null) {
			// Inside TabHostRouteDetail, the host shows its back-press dialogs instead of this
			// activity finishing; with any other parent or none, the default back handling runs.
			if (parent.getClass().getSimpleName()
					.equals(TabHostRouteDetail.class.getSimpleName())) {
				TabHostRouteDetail host = (TabHostRouteDetail) parent;
				host.createOnBackPressedDialogs();
			} else {
				super.onBackPressed();
			}

		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");

		registerActionBroadCastReceiver();
		super.onResume();
	}

	private void registerActionBroadCastReceiver() {
		Log.d(TAG, "registerActionBroadCastReceiver");
		if (broadCastReceiver == null) {
			broadCastReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG, "onReceive");
					Log.d(TAG, "action:" + intent.getAction());
					// The filter admits only the eleven actions below, so getAction is never null
					// here, and each action has exactly one branch.
					if (intent.getAction().equals(	"de.belsanex.g4b.follow_location")) {
						if (followLocation) {
							followLocation = false;
						} else {
							followLocation = true;
						}
					} else if (intent.getAction()
							.equals("de.belsanex.g4b.navigator")) {
						Log.i(TAG, "Navigation Action");
						navigatorMode = true;
						followLocation = true;
						// createLayoutsButtons removes any earlier panel first, so repeated
						// navigator broadcasts still leave a single panel.
						createLayoutsButtons();
					} else if (intent.getAction().equals(
							"de.belsanex.g4b.new_pos")) {
						// new_pos also updates the panel's position and length texts;
						// new_position_far_away only moves the marker.
						processNewPosition(true);
					} else if (intent.getAction().equals(
							"de.belsanex.g4b.new_position_far_away")) {
						processNewPosition(false);
					} else if (intent.getAction().equals(
							"de.belsanex.g4b.simulation")) {
						navigatorMode = true;
						createLayoutsButtons();
						followLocation = true;
						openStreetMapView.getController().setZoom(15);
					} else if (intent
							.getAction()
							.equals("de.belsanex.g4b.simulation_stop")) {
						Log.i(TAG, "Simulations Ends");
						navigatorMode = false;
						followLocation = false;
						removeLayoutButtons();
						// Removes the marker overlay; the next position update adds a new one.
						openStreetMapView.getOverlays().remove(
								simulatedLocationOverlay);
					} else if (intent.getAction().equals(
							"de.belsanex.g4b.new_poi_list")) {
						isRouteMode = false;
						// The extra must be an ArrayList of POI; the cast is unchecked.
						ArrayList<POI> poiList = (ArrayList<POI>) intent
								.getSerializableExtra("poi_list");
						addPOIs(poiList);
					} else if (intent.getAction().equals(
							"de.belsanex.g4b.new_route")) {
						Log.i(TAG, "NEW_ROUTE_ACTION");
						isRouteMode = true;
						
						Route route = (Route) intent
								.getSerializableExtra("route");
						
						// Adds the route's overlays and zooms to CurrentRoute's bounding box; the
						// route's own POIs then replace the POI overlay.
						processTrackAndAlertPointsForMap(route);

						addPOIs(route.getPois());
					} else if (intent.getAction()
							.equals("de.belsanex.g4b.new_position_of_poi")) {
						Log.i(TAG, "de.belsanex.g4b.new_position_of_poi");
						Bundle bundle = intent.getExtras();
						// The "poi" extra holds a WayPoint whose poiId is matched against the uids
						// of CurrentRoute's POIs; the "distance" extra holds the user's GeoPoint,
						// not a distance.
						WayPoint poa = (WayPoint) bundle
								.getSerializable("poi");
						GeoPoint userLocation = (GeoPoint) bundle.getSerializable("distance");
						TextView nextpoi_text = (TextView) findViewById(R.id.routeinformation_nextpoi_text);
						if (poa != null) {
							int poi_id = poa.getPoiId();
							for (POI poi : CurrentRoute.getRoute().getPois()) {
								int uid = poi.getUid();
								if (poi_id == uid) {
									
									if (routeInfo != null) {

										double positionOfPOA = poa.getPositionOnRoute();

										Log.d(TAG, "positionOfPOA: "+positionOfPOA);
										Log.d(TAG, "userLocation: "+userLocation);
										
										Location geoPointToLocation = Utilities.geoPointToLocation(userLocation);
										double positionOfUserOnTheRoute = CurrentRoute.getRoute().getPositionOfLocation(geoPointToLocation);

										Log.d(TAG, "positionOfPOA: "+positionOfPOA);
										Log.d(TAG, "positionOfUserOnTheRoute: "+positionOfUserOnTheRoute);
										// distance
										double distance = positionOfPOA - positionOfUserOnTheRoute;
										Log.d(TAG, "distance: "+distance);
										
										String distance_string = Utilities.retrieveDistanceInAPrettyManner(distance, true);
										if(nextpoi_text!=null){
											nextpoi_text.setText(distance_string);
											// The tag is the matched POI here but the string
											// "nopoi" in the else branch, so code that reads the
											// tag must check its type.
											nextpoi_text.setTag(poi);
										}
									}
								}
							}

						} else {
							if (nextpoi_text != null) {
								nextpoi_text.setText(" - ");
								nextpoi_text.setTag("nopoi");
							}
						}
					} else if (intent.getAction().equals(
							"de.belsanex.g4b.click_on_poi")) {

						Bundle bundle = intent.getExtras();
						// poi_id is used as an index into pois, not as a POI uid.
						int position = bundle.getInt("poi_id");
						POI poi = (POI) bundle.getSerializable("poi");
						String routeId = null;
						// In route mode, CurrentRoute must hold a route, because its uid is read
						// unconditionally.
						if(isRouteMode){
							Route route = CurrentRoute.getRoute();
							routeId = route.getUid();
						}

						if (poi != null) {
							lastPOI = poi;
							// Keeps the current zoom and animates to the POI before
							// ActivityUtilities.processPOI handles it.
							zoomToLocation(openStreetMapView.getZoomLevel(), poi.getGeoPoint(), true);
							ActivityUtilities.processPOI(poi, TourGuideOSMActivity.this,routeId);
						} else {
							// With neither a POI extra nor any stored POIs, the click does
							// nothing.
							if (!pois.isEmpty()) {
								lastPOI = pois.get(position);
								zoomToLocation(	openStreetMapView.getZoomLevel(), lastPOI.getGeoPoint(), true);
								ActivityUtilities.processPOI(lastPOI, TourGuideOSMActivity.this,routeId);
							}
						}

					} else if (intent.getAction().equals(
							"de.belsanex.g4b.navigation_end")) {
						Log.i(TAG, "Navigation Ends");
						// Same effect as simulation_stop: leaves navigator mode, stops following,
						// removes the panel and the position marker.
						navigatorMode = false;
						followLocation = false;
						removeLayoutButtons();
						openStreetMapView.getOverlays().remove(
								simulatedLocationOverlay);
					}
				}

				private void processNewPosition(boolean tacho) {
					// The position comes from the static CurrentLocation holder, not from the
					// intent, so the sender must update it before broadcasting.
					Location location = CurrentLocation.getLocation();

					if (tacho){
						updatePositionOfUser(location, CurrentRoute.getRoute());
					}

					Log.i(TAG, "new position " + location.toString());
					OverlayItem mySimulatedLocation = new OverlayItem(
							"simulated location", "simulated location",
							new GeoPoint(location));
					Drawable personMarker = getResources().getDrawable(
							R.drawable.person);

					mySimulatedLocation.setMarker(personMarker);
					// The same list object is reused, so each update shows exactly one person
					// marker.
					simulatedLocationOverlayItems.clear();
					simulatedLocationOverlayItems.add(mySimulatedLocation);
					// Whether first or repeated, a new overlay is built and appended, so the
					// marker is redrawn above every overlay added earlier.
					if (simulatedLocationOverlay == null) {
						Log.i(TAG, "new simulated location");
						simulatedLocationOverlay = new ItemizedIconOverlay<OverlayItem>(
								TourGuideOSMActivity.this,
								simulatedLocationOverlayItems, new de.belsanex.haptimap.bearing.listener.ItemGestureListener<OverlayItem>());
						openStreetMapView.getOverlays().add(
								simulatedLocationOverlay);
					} else {
						Log.i(TAG, "updated simulated location");
						openStreetMapView.getOverlays().remove(
								simulatedLocationOverlay);
						simulatedLocationOverlay = new ItemizedIconOverlay<OverlayItem>(
								TourGuideOSMActivity.this,
								simulatedLocationOverlayItems, new de.belsanex.haptimap.bearing.listener.ItemGestureListener<OverlayItem>());
						openStreetMapView.getOverlays().add(
								simulatedLocationOverlay);

					}

					// Only in follow mode does the map pan to the new position; otherwise the view
					// stays where the user left it.
					if (followLocation) {
						Log.d(TAG, "followLocation");
						openStreetMapView.getController().animateTo(
								new GeoPoint(location));
						
					}else{
						Log.d(TAG, "!followLocation");
					}
				}
				
				/**
				 * Updates position of user on the route displayed inside the route information frame
				 * 
				 * @param userLocation
				 * @param route
				 */
				private void updatePositionOfUser(Location userLocation, Route route){
					
					Log.i(TAG,
							"de.belsanex.g4b.newPositionOfUser");
					
					// Without a panel nothing is updated; the texts show the user's position along
					// the route and the route length with a " km" suffix added to getLength's
					// value.
					if (routeInfo != null) {

						TextView distance_text = (TextView) findViewById(R.id.routeinformation_current);
						TextView distance_text_length = (TextView) findViewById(R.id.routeinformation_length);

						if (distance_text != null && distance_text_length != null) {
							
							final double positionOfUserOnTheRoute = route.getPositionOfLocation(userLocation);
							
							String distance_string = Utilities.retrieveDistanceInAPrettyManner(positionOfUserOnTheRoute, true);

							distance_text.setText(distance_string);
							distance_text_length.setText(String.valueOf(route.getLength())+" km");
							
						}
					}
					
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("de.belsanex.g4b.navigator");
			intentFilter.addAction("de.belsanex.g4b.new_pos");
			intentFilter.addAction("de.belsanex.g4b.simulation");
			intentFilter.addAction("de.belsanex.g4b.simulation_stop");
			intentFilter.addAction("de.belsanex.g4b.new_poi_list");
			intentFilter.addAction("de.belsanex.g4b.new_route");
			intentFilter.addAction("de.belsanex.g4b.new_position_of_poi");
			intentFilter.addAction("de.belsanex.g4b.click_on_poi");
			intentFilter.addAction("de.belsanex.g4b.navigation_end");
			intentFilter.addAction("de.belsanex.g4b.follow_location");
			intentFilter.addAction("de.belsanex.g4b.new_position_far_away");

			// From API 33 (TIRAMISU) the receiver is registered as not exported, so only
			// broadcasts from this app's own process identity reach it; older versions use the
			// plain registration.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(broadCastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(broadCastReceiver, intentFilter);
			}
		}
	}

	public void unregisterBroadcastReceiver() {
		Log.d(TAG, "unregisterBroadCastReceiver");
		if (broadCastReceiver != null) {
			// Nulled so the next onResume builds and registers a fresh receiver.
			unregisterReceiver(broadCastReceiver);
			broadCastReceiver = null;
		}
	}
	
	public void addPOIs(ArrayList<POI> pois) {

		// The list is kept by reference; click_on_poi indexes into it later.
		this.pois = pois;

		// Removing the previous POI overlay stops repeated calls from stacking POI layers.
		if (itemizedPOIOverlay != null) {
			openStreetMapView.getOverlays().remove(itemizedPOIOverlay);
		}
		// Taps on POI markers go to ItemGestureListener, which is built with this activity.
		itemizedPOIOverlay = new ItemizedIconOverlay<OverlayItem>(
				new ArrayList<OverlayItem>(), new ItemGestureListener(this),
				mResourceProxy);
		openStreetMapView.getOverlays().add(itemizedPOIOverlay);

		for (int i = 0; i < itemizedPOIOverlay.size(); i++) {
			itemizedPOIOverlay.removeItem(i);
		}


		// Markers are added in list order, so marker i belongs to pois.get(i).
		for(POI poi : pois) {
			GeoPoint geoPoint = new GeoPoint(poi.getLat(), poi.getLon());
			OverlayItem overlayItem = new OverlayItem(
					"", "", geoPoint);
			// POIs without an icon get the default poi drawable; the others get an image that
			// ActivityUtilities.getImage builds from the icon.
			if (poi.getIcon() == null) {
				Drawable markerPOI = getResources().getDrawable(
						R.drawable.poi);
				overlayItem.setMarker(markerPOI);
			} else {
				overlayItem.setMarker(ActivityUtilities
						.getImage(poi.getIcon(), this));

			}
			itemizedPOIOverlay
					.addItem(overlayItem);

		}


	}

	private void setPreferences() {
		openStreetMapView.setMultiTouchControls(true);
	}

	private void createLayoutsButtons() {
		RelativeLayout.LayoutParams listParamsOfRelativeLayout;
		listParamsOfRelativeLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		listParamsOfRelativeLayout.addRule(RelativeLayout.BELOW, R.id.actionbar);
		listParamsOfRelativeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		slide_menu_open = AnimationUtils.loadAnimation(this, R.anim.slide_open);
		slide_menu_open.setFillAfter(true);
		slide_menu_open.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) routeInfo
						.getLayoutParams();
				// The bottom margin is -14 dp converted to pixels; at density 2.0 that is -28 px.
				float scale = getResources().getDisplayMetrics().density;
				float sizeInDip = -14.0F * scale;
				layoutParams.setMargins(0, 0, 0, (int) sizeInDip);
				routeInfo.setLayoutParams(layoutParams);
			}
		});

		slide_menu_close = AnimationUtils
				.loadAnimation(this, R.anim.slide_close);
		slide_menu_close.setFillAfter(true);
		slide_menu_close.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) routeInfo
						.getLayoutParams();
				float scale = getResources().getDisplayMetrics().density;
				// The closed state uses -28 dp; at density 2.0 that is -56 px.
				float sizeInDip = -28.0F * scale;
				layoutParams.setMargins(0, 0, 0, (int) sizeInDip);
				routeInfo.setLayoutParams(layoutParams);
			}
		});

		// A panel built before goes first, so one panel is shown and removeLayoutButtons removes it.
		removeLayoutButtons();
		// The panel is inflated against relativeLayout so it gets RelativeLayout.LayoutParams,
		// which the animation listeners cast to, but it is attached only by the addView call
		// below.
		routeInfo = distanceInflater.inflate(R.layout.routeinformation,
				relativeLayout, false);
		relativeLayout.addView(routeInfo);
	}

	public void removeLayoutButtons() {
		// Only detaches the panel; routeInfo keeps its reference.
		relativeLayout.removeView(routeInfo);
	}

	public void createLayout() {
		relativeLayout = new RelativeLayout(this);
		distanceInflater = getLayoutInflater();
		RelativeLayout.LayoutParams listParamsOfRelativeLayout;
		listParamsOfRelativeLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		listParamsOfRelativeLayout.addRule(RelativeLayout.BELOW, R.id.actionbar);

		// The map fills the whole layout, and the route panel is added later as a sibling on top
		// of it.
		relativeLayout.addView(openStreetMapView, listParamsOfRelativeLayout);

		setContentView(relativeLayout);

	}

	public MapView getOpenStreetMapView() {
		return openStreetMapView;
	}

	public void zoomToLocation(int zoomlevel, GeoPoint geoPoint,
			boolean doAnimation) {
		Log.d(TAG, "zoomToLocation with zoomlevel: " + zoomlevel);
		Log.d("wichtig", "zoomToLocation with zoomlevel: " + zoomlevel);

		// Without a point, the device's location is looked up.
		if (geoPoint == null) {

			SingleLocationProvider slp = SingleLocationProvider
					.getInstance(getApplicationContext());
			slp.getLocationOnce();
			Location location = slp.getLocation();
			// Without a passed point, a recent last known location from SingleLocationProvider is
			// used.
			if (location != null) {
				geoPoint = new GeoPoint(location);
			} else {
				// without a location fall back to a fixed point and zoom level
				double lat = 51.570135;
				double lon = 8.108312;
				// The fallback also replaces the caller's zoom level with 9.
				zoomlevel = 9;
				geoPoint = new GeoPoint(lat, lon);
			}
		}

		if (geoPoint != null) {
			openStreetMapView.getController().setZoom(zoomlevel);
			// Animation is used for POI clicks; onStart jumps directly with setCenter.
			if (doAnimation) {
				openStreetMapView.getController().animateTo(geoPoint);
			} else {
				openStreetMapView.getController().setCenter(geoPoint);
			}
		}
	}
	
	/**
	 * Processes the trackpoints and their alert points of a route so that
	 * they could be displayed on the map
	 * 
	 * @param route
	 */
	public void processTrackAndAlertPointsForMap(Route route) {
		GeoPoint geoPointEndPoint;
		// A null route or an empty track adds nothing and shows an error dialog instead.
		if (route != null && route.getTrackPoints() != null && !route.getTrackPoints().isEmpty()) {
				// The route line is added first, so alert points and start/end markers draw above
				// it.
				RouteOverlay routeOverlay = new RouteOverlay(route.getTrackPoints(), openStreetMapView, this);
				openStreetMapView.getOverlays().add(routeOverlay);

				ArrayList<OverlayItem> startAndEndpoint = new ArrayList<OverlayItem>();

	
				TrackPoint startPoint = route.getTrackPoints().get(0);
				// the last point not suitable for the end point, because very often point it the same as the last displayed poa;
				// a one-point track takes its only point
				TrackPoint endPoint = route.getTrackPoints().get(Math.max(0, route.getTrackPoints().size() - 2));
	
				geoPointStartPoint = new GeoPoint(
						startPoint.getPoint().getLatitudeE6(), startPoint
								.getPoint().getLongitudeE6());
				geoPointEndPoint = new GeoPoint(
						endPoint.getPoint().getLatitudeE6(), endPoint
								.getPoint().getLongitudeE6());
				// Straight-line distance in whole metres between start and chosen end; it decides
				// below whether one or two markers are shown.
				int distance_in_meters = geoPointStartPoint
						.distanceTo(geoPointEndPoint);
	
				if (route.getWayPoints() != null && !route.getWayPoints().isEmpty()) {
					ArrayList<OverlayItem> alertPointItems = new ArrayList<OverlayItem>();
					// Each waypoint gets an alert_point marker, and all of them go into one
					// overlay.
					for (WayPoint alertPoint : route.getWayPoints()) {
	
						GeoPoint geoPoint = new GeoPoint(alertPoint.getGeoPoint()
								.getLatitudeE6(), alertPoint.getGeoPoint()
								.getLongitudeE6());
	
						OverlayItem startAlertPoint = new OverlayItem("", "", geoPoint);
						Drawable marker = getResources().getDrawable(
								R.drawable.alert_point);
						startAlertPoint.setMarker(marker);
	
						alertPointItems.add(startAlertPoint);
					}
					ItemizedIconOverlay<OverlayItem> poaOverlay = new ItemizedIconOverlay<OverlayItem>(
							alertPointItems, new de.belsanex.haptimap.bearing.listener.ItemGestureListener<OverlayItem>(),
							mResourceProxy);
					openStreetMapView.getOverlays().add(poaOverlay);
	
				}
	
				Log.d(TAG, "Zoom auf die Route");
				// Zoom and centre come from the bounding box of CurrentRoute.getRoute(), not from
				// the route argument, so CurrentRoute must already hold a route with a bounding
				// box. The route's sticky broadcast can come before the map's layout, or while its tab
				// is hidden, and osmdroid's zoomToSpan never returns on a map without a size: the zoom
				// waits until the map has one.
				final Runnable zoomToRoute = new Runnable() {
					public void run() {
						openStreetMapView.getController().zoomToSpan(
								CurrentRoute.getRoute().getBbox());
						openStreetMapView.getController().setCenter(
								CurrentRoute.getRoute().getBbox().getCenter());
					}
				};
				// If the map already has a size, the zoom runs immediately.
				if (openStreetMapView.getWidth() > 0 && openStreetMapView.getHeight() > 0) {
					zoomToRoute.run();
				} else {
					openStreetMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							if (openStreetMapView.getWidth() > 0 && openStreetMapView.getHeight() > 0) {
								// The listener removes itself on the first layout with a size, so
								// the zoom runs only once; posting defers it until that layout
								// pass has finished.
								openStreetMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								openStreetMapView.post(zoomToRoute);
							}
						}
					});
				}
	
				// For example, with start and end 8 m apart, as on a loop, a single circle marker
				// is shown; more than 10 m apart gives separate start and end markers.
				if (distance_in_meters > 10) {
					// Startpunkt hinzufügen
					OverlayItem startPointOverlayItem = new OverlayItem("", "",
							geoPointStartPoint);
					OverlayItem endPointOverlayItem = new OverlayItem("", "",
							geoPointEndPoint);
	
					Drawable markerStartPoint = getResources().getDrawable(
							R.drawable.start);
					startPointOverlayItem.setMarker(markerStartPoint);
	
					startAndEndpoint.add(startPointOverlayItem);
	
					// Endpunkt hinzufügen
					Drawable markerEndPoint = getResources().getDrawable(
							R.drawable.end);
					endPointOverlayItem.setMarker(markerEndPoint);
	
					startAndEndpoint.add(endPointOverlayItem);
				} else {
					// start and end point are nearly the same, so a single
					// common marker is added for both
					
					OverlayItem commonPoint = new OverlayItem("", "",
							geoPointStartPoint);

					Drawable markerStartPoint = getResources().getDrawable(
							R.drawable.circle);
					commonPoint.setMarker(markerStartPoint);
					
					startAndEndpoint.add(commonPoint);

				}
	
				ItemizedIconOverlay<OverlayItem> start_end = new ItemizedIconOverlay<OverlayItem>(
						startAndEndpoint, new de.belsanex.haptimap.bearing.listener.ItemGestureListener<OverlayItem>(),
						mResourceProxy);
	
				// Added last, so the start and end markers draw above the route line and the alert
				// points.
				openStreetMapView.getOverlays().add(start_end);

		} else {
			String DIALOGMESSAGE = getString(R.string.tour_guide_osm_gpx_couldnt_displayed_message);
																
			String DIALOGTITLE = getString(R.string.tour_guide_osm_gpx_couldnt_displayed_title);
			// Shows the error as a simple dialog with an OK button.
			new ExceptionSimple(this,DIALOGTITLE,DIALOGMESSAGE,getString(R.string.ok), false);
		}
	}
}
