package de.belsanex.g4b;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.listener.CustomPhoneStateListener;
import de.belsanex.g4b.listener.NearestPoiLocationListener;
import de.belsanex.g4b.listener.ShakeEventListener;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.threads.DownloadManagerThread;
import de.belsanex.g4b.threads.HTTPManagerThread;
import de.belsanex.g4b.threads.JSONProcessorFacade;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.util.Utilities;

/**
 * Activity for displaying the activities for a route
 * 
 */
public class TabHostRouteDetail extends TabActivity implements IActionBar {
	private static final String TAG = TabHostRouteDetail.class.getSimpleName();

	private HTTPManagerThread jsonProcessor;
	private NearestPoiLocationListener nearestPoiLocationListener;
	private TextToSpeech textToSpeech;
	private CustomPhoneStateListener phoneStateListener;
    private ShakeEventListener mSensorListener;
    private SensorManager mSensorManager;

	private TextView tv;
	/**
	 * These constants serve both as tab tags and as the keys buildIndicator matches on.
	 */
	private static final String ROUTE = "description";
	private static final String IMAGES = "images";
	private static final String POI = "poi";
	private static final String MAP = "map";
	
	/**
	 * Back handling and the first action button branch on these two flags.
	 */
	private boolean simulation_active = false;
	private boolean route_active = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost_for_a_route);
		
        IntentFilter f = new IntentFilter("de.belsanex.g4b.new_poi_list");
        // Only fetches the latest sticky POI list broadcast so it can be removed. No receiver is
        // registered by this call.
        Intent i = registerReceiver(null, f);
		// removing sticky broadcast of new POI lists
        if(i != null)
            removeStickyBroadcast(i);
        
        
     // register broadcast receiver
        IntentFilter f1 = new IntentFilter("de.belsanex.g4b.navigation_should_end");
        // Lets other components end navigation. This registration is undone in onDestroy.
        registerReceiver(broadcastReceiver, f1);
        
     // change buttons
    		 if(route_active || simulation_active)
    		 	changePlayButtonToPauseButton();
            
            
     // Get a reference to the telephony manager.
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
	            // Register for phone state updates; onStart hands it the speech engine.
		phoneStateListener = new CustomPhoneStateListener(textToSpeech);
		mTelephonyMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
     
		// Tab for Description
        final Intent intentDescription = new Intent(this, RouteDetailDescriptionActivity.class);
		// Tab for POIs
        final Intent intentPOIs = new Intent(this, ListPOIActivity.class);
		// Tab for Map
        final Intent intentMap = new Intent(this, TourGuideOSMActivity.class);
		// Tab for Pictures
        final Intent intentImages = new Intent(this, RouteDetailPictureActivity.class);

     
       tv = (TextView)findViewById(R.id.tabhost_for_route_actionbar_text);
       tv.setText("No route selected");
       
       TabHost.TabSpec tabSpecRoute = getTabHost().newTabSpec(ROUTE).setIndicator(buildIndicator(ROUTE)).setContent(intentDescription);
       TabHost.TabSpec tabSpecPOI = getTabHost().newTabSpec(POI).setIndicator(buildIndicator(POI)).setContent(intentPOIs);
       TabHost.TabSpec tabSpecMap = getTabHost().newTabSpec(MAP).setIndicator(buildIndicator(MAP)).setContent(intentMap);
       TabHost.TabSpec tabSpecImages = getTabHost().newTabSpec(IMAGES).setIndicator(buildIndicator(IMAGES)).setContent(intentImages);
       getTabHost().setCurrentTab(0);
       // Order of addTab fixes the tab indices: 0 description, 1 POIs, 2 map, 3 images.
       // startNavigation and startSimulation select tabs by these numbers.
       getTabHost().addTab(tabSpecRoute);
       getTabHost().addTab(tabSpecPOI);
       getTabHost().addTab(tabSpecMap);
       getTabHost().addTab(tabSpecImages); 
	}
	
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			// Only navigation_should_end is in the filter, so any other action is ignored.
			if(intent.getAction().equals("de.belsanex.g4b.navigation_should_end")){
				stopNavigation();
			}
		}
	};


	@Override
	protected void onDestroy() {
		// unregister broadcast receiver
		this.unregisterReceiver(this.broadcastReceiver);
		// unregister phone state listener
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// unregister sensor listener
		if(mSensorManager!=null)
	    	mSensorManager.unregisterListener(mSensorListener);
		// shutdown text to speech engine
		if(textToSpeech!=null)
		   textToSpeech.shutdown();
		
		super.onDestroy();
	}

	@Override
    protected void onStart() {
        super.onStart();
        // Paired with setActivityActive(false) in onStop, so the flag is true only between start
        // and stop.
        ActivityUtilities.setActivityActive(true);
        
   		// Runs on every start, so returning to this screen re-applies the route from the launching
   		// intent.
   		newRouteFromIntent();

		// a return to this screen replaces the engine and the shake listener of the start before
		if(textToSpeech!=null)
		   textToSpeech.shutdown();
		if(mSensorManager!=null)
	    	mSensorManager.unregisterListener(mSensorListener);
		 //instantiate text to speech
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener()
        {

            // The shake sensor is registered only when the engine initialised. On ERROR,
            // mSensorManager stays null and onDestroy skips unregistering.
            public void onInit(int status)
            {
            	// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR
                // if it is success, then register the sensor for
                // the shakeable functionality
            	if (status == TextToSpeech.SUCCESS)
                     {
                    	 // sensor instantiation
                        mSensorListener = new ShakeEventListener();           
                        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                        // registration of the sensor listener of the shakeable functionality
                        mSensorManager.registerListener(mSensorListener, 
                                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
                                    SensorManager.SENSOR_DELAY_UI);  
                        //register   
                        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener()
                            {
                          	  // when the device is shaked, then the shakeable functionality
                          	  // stops the speech output and closes the attention dialog
                            public void onShake()
                            {
                              Log.d("wichtig", "onShake");
                              // stop speech output, also the alerts that the listener speaks
                              textToSpeech.stop();
                              if(nearestPoiLocationListener!=null && nearestPoiLocationListener.getTextToSpeech()!=null)
                               nearestPoiLocationListener.getTextToSpeech().stop();
                              // close attention dialog, when one has been shown
                              if(nearestPoiLocationListener!=null && nearestPoiLocationListener.getDialogForPOAAttention()!=null)
                       		   nearestPoiLocationListener.getDialogForPOAAttention().dismiss(); 
                              
                            }
                        });
                }
            }
        });
        phoneStateListener.setTextToSpeech(textToSpeech);
    }  

	@Override
    protected void onStop() {
		super.onStop();
		ActivityUtilities.setActivityActive(false);
	}

	/**
	 * Change the activity when a new route is received
	 */
    private void newRouteFromIntent(){
    	// With no extras or no "route" extra, the title keeps "No route selected" and nothing is
    	// loaded.
    	if(this.getIntent().getExtras()!=null){
        	Route route = (Route)this.getIntent().getExtras().getSerializable("route");
        	if(route != null){
        		tv.setText(route.getName());
        		
        		// Same uid as the route already held: it is resent as a sticky broadcast so the
        		// tabs receive it without loading it again.
        		if(CurrentRoute.hasInstance() && CurrentRoute.getRoute().getUid().equals(route.getUid())){
        			// route has already been loaded
            		// so send it again as sticky broadcast
            		Intent newRouteIntent = new Intent();
        			newRouteIntent.setAction("de.belsanex.g4b.new_route");
    				newRouteIntent.putExtra("route", CurrentRoute.getRoute());
    				this.sendStickyBroadcast(newRouteIntent);
        		}else{
        			// new route, loading its details
        			Log.i(TAG, "Loading route details");
        			// creating the http loader thread for a single route
        			this.jsonProcessor = 
        				JSONProcessorFacade.createJSONProcessor(this, JSONProcessorFacade.ROUTES_WITH_DETAILS, true);
    				// Kept in a field so a back press can cancel it.
    				this.jsonProcessor.execute(route);
        		}
        	}
    	}
    }

	/**
	 * Build the Label and the Icon for a specific Tab in the TabHost
	 */
	private View buildIndicator(String text){
		
		View view = this.getLayoutInflater().inflate(R.layout.tab_layout, null);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.tabIcon);
		
		if(text.equals(ROUTE)){
			imageView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.description_icon_tab));
		}else if(text.equals(POI)){
			imageView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.poi_icon_tab));
			view.setContentDescription(this.getString(R.string.list_of_pois));
		}else if(text.equals(MAP)){
			imageView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.map_icon_tab));
			view.setContentDescription(this.getString(R.string.tab_map));
		}else if(text.equals(IMAGES)){
			imageView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.pictures_icon_tab));
			view.setContentDescription(this.getString(R.string.POIDetailPictureActivity));
		}
		return view;
	}
    
    /**
     * Any pending route load is cancelled first. While a simulation or navigation is active, back
     * only shows a warning and the screen stays open. The screen is left only when neither is
     * active.
     */
    public void createOnBackPressedDialogs(){

		Log.d(TAG, "onBackPressed");

		// cancel loading of the route details
		if(this.jsonProcessor!=null && !this.jsonProcessor.isCancelled())
			this.jsonProcessor.cancel(true);

        if(this.simulation_active) {
            createAttentionDialogForSimulation(false);
        }else if(this.route_active) {
            createAttentionDialogForNavigation(false);
        }else {
            // Calls the inherited back handling directly. Calling onBackPressed here would loop
            // back into this method.
            super.onBackPressed();
        }

    }

    private void createAttentionDialogForSimulation(boolean fromButton){
        // attention dialog if simulation is active
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.simulation_of_the_route_title);
        builder.setMessage(R.string.simulation_of_the_route_attention);
        // Not cancelable, so the warning closes only through OK.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                        final int id) {

                    dialog.cancel();
                }
        });
        // create alert dialog
        final AlertDialog alert = builder.create();
        // show alert dialog
        alert.show();
    }

	@Override
	public void onBackPressed(){
        createOnBackPressedDialogs();
    }
	

	/**
	 * Cancels the listener's threads and dialogs, then drops it, so the next first-action click
	 * builds a new one for the current route.
	 */
	private void stopEverythingElse(){
		// The end may be asked for again after the listener is gone, or before there was one.
		if(nearestPoiLocationListener!=null)
			nearestPoiLocationListener.cancelThreadsAndDialogs();
		changePauseButtonToPlayButton();
		nearestPoiLocationListener = null;
	}
	
	

	/**
	 * Start/Stop the navigation of the route
	 */
	public void onFirstActionClick(View view){
		// Created lazily from CurrentRoute. It stays until stopEverythingElse or
		// setNearestPoiLocationListener clears it.
		if(this.nearestPoiLocationListener == null){
			Log.d(TAG, "nearestPoiLocationListener = new NearestPoiLocationListener()");
			nearestPoiLocationListener = new NearestPoiLocationListener(CurrentRoute.getRoute(), this, (SensorManager)this.getSystemService(SENSOR_SERVICE));
		}
			
		// check if simulation or real tour
		if(ActivityUtilities.isSimulationActive(this)){
			Log.d(TAG, "triggerCreationOfSimulation");
			triggerCreationOfSimulation();
		}else{
			Log.d(TAG, "triggerCreationOfNavigationElements");
			triggerCreationOfNavigationElements();
		}
	}
	
	/**
	 * Both starting and stopping ask for confirmation. Stopping passes true, so the screen stays
	 * open afterwards.
	 */
	private void triggerCreationOfSimulation() {
		if (!simulation_active) {
			createStartDialogOfSimulation();
		} else {
			createStopDialogOfSimulation(true);
		}
	}
	
	public void changePauseButtonToPlayButton(){
		ImageButton imageButton;
    	imageButton = (ImageButton)findViewById(R.id.start_route_button_element);
	    Drawable drawable = this.getResources().getDrawable(R.drawable.start_route);
        imageButton.setImageDrawable(drawable);
	}
	
	public void changePlayButtonToPauseButton(){
		ImageButton imageButton;
    	imageButton = (ImageButton)findViewById(R.id.start_route_button_element);
	    Drawable drawable = this.getResources().getDrawable(R.drawable.pause_route_button);
        imageButton.setImageDrawable(drawable);
	}

	/**
	 * Real navigation starts and stops without a dialog, toggled by route_active.
	 */
	private void triggerCreationOfNavigationElements() {
		// start point of navigation
		if(!route_active)
			startNavigation();
		// stop point of navigation
		else
			stopNavigation();
	}

    /**
     * Selects tab 1, the POI list, before tracking begins; tab 2, the map, is created first, so that
     * the navigator broadcast and the POI dialog's click_on_poi reach it.
     */
    private void startNavigation(){
    	// set flag
    	route_active = true;
    	// change button
		changePlayButtonToPauseButton();
		// switch to POI tab, after the map tab exists
		getTabHost().setCurrentTab(2);
		getTabHost().setCurrentTab(1);
		// start broadcast for tracking poa detail map and navigation activities
		sendBroadcast(new Intent("de.belsanex.g4b.navigator"));
		// start tracking the user position
		if(nearestPoiLocationListener!=null)
			nearestPoiLocationListener.startLocationTracking();
    }

	/**
	 * Also reached through the navigation_should_end broadcast. Tracking stops before
	 * stopEverythingElse drops the listener reference.
	 */
	private void stopNavigation(){
		// set flag
		route_active = false;
		// send intent that navigation has ended
		sendBroadcast(new Intent("de.belsanex.g4b.navigation_end"));
		// stop tracking the user position
		if(nearestPoiLocationListener!=null)
	   		nearestPoiLocationListener.stopLocationTracking();
		// stop other animations, dialogs, ...
		stopEverythingElse();
	}
	
	private void createStartDialogOfSimulation(){
		// Simulation of the route dialog
		// -> ask if the simulation of the route should be started
		final AlertDialog.Builder builderStart = new AlertDialog.Builder(this);
		builderStart.setTitle(R.string.simulation_of_the_route_title);
		builderStart.setMessage(R.string.simulation_of_the_route);
		// Cancelable: back or a touch outside closes it without starting.
		builderStart.setCancelable(true);
		builderStart.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, final int id) {
		               	// action for the yes button
		               	// -> start of the simulation
		               	startSimulation();
		               	dialog.cancel();
		            }	
		});
		builderStart.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               	// action for the no button
   	 			dialog.cancel();
           }
		});
		// create alert dialog
		final AlertDialog alert = builderStart.create();
		// show alert dialog
		alert.show();
	}
	
    /**
     * Relies on nearestPoiLocationListener having been set by onFirstActionClick before the dialog
     * was shown. Selects tab 2, the map.
     */
    private void startSimulation(){
       	// set flag
       	simulation_active = true;
   		// change button
   		changePlayButtonToPauseButton();
   		// switch to detail-map tab
   		getTabHost().setCurrentTab(2);
		// start broadcast for tracking poa detail map and navigation activities
		sendBroadcast(new Intent("de.belsanex.g4b.simulation"));
		// start simulation of the route
		nearestPoiLocationListener.startSimulation();

   	}
	
	private void createAttentionDialogForNavigation(boolean fromButton){
		final AlertDialog.Builder builderAttention = new AlertDialog.Builder(this);
		builderAttention.setTitle(R.string.navigation_of_the_route_title);
		builderAttention.setMessage(R.string.navigation_of_the_route_attention);
		builderAttention.setCancelable(false);
		builderAttention.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, final int id) {
		               		dialog.cancel();
		              }
		});
		  	// create alert dialog
		final AlertDialog alert = builderAttention.create();
		// show alert dialog
		alert.show();
	}


	// stop the simulation of the navigation of the route
	private void stopSimulation(){
		// set flag
		this.simulation_active = false;
		// stop broadcast for tracking poa detail map and navigation activities
		sendBroadcast(new Intent("de.belsanex.g4b.simulation_stop"));
		// stop simulation of the route
		this.nearestPoiLocationListener.stopSimulation();
		
		// stop other animations, dialogs, ...
		stopEverythingElse();
	}

	
	private void createStopDialogOfSimulation(final boolean fromButton) {
		
		// Question for Stopping the current route Simulation
		final AlertDialog.Builder builderStop = new AlertDialog.Builder(this);
		builderStop.setTitle(R.string.simulation_of_the_route_title);
		builderStop.setMessage(R.string.simulation_of_the_route_stop);
		builderStop.setCancelable(false);
		builderStop.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		            	    // action for the yes button
		            	   	stopSimulation();
		                    // closes the dialog
		                    dialog.cancel();
		                    
		                    // if it is from the place where the activity
		                    // is stopped through the backbutton a finish()
		                    // must be done here, after the calling of cancel()
		                    if(!fromButton){
								finish();
			                }
		               	
		            }
		});
		builderStop.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		               		// action for the no button
		    	 			dialog.cancel();
		           }
		});
		// create alert dialog
		final AlertDialog alert = builderStop.create();
		// show alert dialog
		alert.show();

	}
	
	/**
	 * Sets the NearestPoiLocationListener. 
	 */
	public void setNearestPoiLocationListener(NearestPoiLocationListener listener){
		Log.d(TAG, "nearestPoiLocationListener set to "+((listener==null)?"null":"not null"));
		this.nearestPoiLocationListener = listener;
	}
	
	public NearestPoiLocationListener getNearestPoiLocationListener(){
		return this.nearestPoiLocationListener;
	}

	/**
	 * Checks run in order, SD card first, then network. The download is offered only when both
	 * pass, and each failure is reported through ExceptionSimple.
	 */
	public void onSecondActionClick(View view){
		
		// checking if anything is wrong
		// first: SD Card access
		if(!Utilities.isSDCardAvailable()){
			// failure
			new ExceptionSimple(this, this.getString(R.string.tour_guide_osm_no_sdcard_title),
					this.getString(R.string.check_sd_card_message), 
					this.getString(R.string.tour_guide_osm_no_sdcard_button), false);
		// second: network status
		}else if(!Utilities.isNetworkAvailable(this)){
    		// failure
    		new ExceptionSimple(this, this.getString(R.string.tour_guide_osm_no_network_title),
    				this.getString(R.string.tour_guide_osm_no_network_message), 
    				this.getString(R.string.tour_guide_osm_no_sdcard_button), false);
    	}else{
    		// all is ok, asking for download confirmation

    		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Routen Download");
			// The message warns that routes already loaded will be deleted. The download itself
			// runs in DownloadManagerThread.
			builder.setMessage("Bereits geladene Themenrouten werden gel\u00f6scht.\nFortfahren?");

    		builder.setCancelable(false);
    		// AlertDialog buttons close the dialog on click by default, so neither handler
    		// dismisses it.
    		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int which) {

    				Log.d(TAG, "Download will be started...");

    				final DownloadManagerThread downloadManagerThread = 
    					new DownloadManagerThread(TabHostRouteDetail.this, true);
    				// starts the downloading of the route information
			    	downloadManagerThread.execute(CurrentRoute.getRoute());
    			}
    		});
    		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int which) {
    				// nothing to do here
    			}
    		});
    	
			final AlertDialog alert = builder.create();
			alert.show();
    	}	
	}
	
	public void onThirdActionClick(View view){
		}
	
	
}
