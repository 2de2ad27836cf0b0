package de.belsanex.g4b.config;

/**
 * Class to set config parameters
 */
public class Config {

	/**
	 * The URLs below are built from BASEURL once, when the class initialises. Reassigning BASEURL
	 * afterwards leaves them unchanged; the system property g4b.baseurl, when given, replaces the address.
	 */
	public static String BASEURL = System.getProperty("g4b.baseurl", "http://203.0.113.10/json/service");
		
	/**
	 * URL of the POI list service
	 */
	public static String POISERVICELONG = BASEURL + "/POI/getpois?";
	
	/**
	 * id of POI after service/POI/getpoi/
	 */
	public static String BASEURL_FOR_POI = BASEURL +  "/POI/getpoi/";
	
	/**
	 * URL of the route list service with all parameters
	 */
	public static String ROUTESERVICELONG = BASEURL + "/ROI/getroutes?tx_g4bpoiedit_pi1[guidetype]=2";
	
	/**
	 * id of Route after service/ROI/getroute/
	 */
	public static String BASEURL_FOR_ROUTE = BASEURL +  "/ROI/getroute/";
	
	/**
	 * These are relative paths and are not prefixed with BASEURL.
	 */
	public static String POIS_SERVICE = "/service/POI/getpois?";
	
	public static String ROIS_SERVICE = "/service/ROI/getroutes?";
	
	/**
	 * Query parameter name for the bounding box. The square brackets are part of the name, as in
	 * ROUTESERVICELONG.
	 */
	public static String BBOX_REQUEST = "tx_g4bpoiedit_pi1[bbox]";

	public static String ROUTE_INFO = "routeInfo";
	
	public static String ROUTE_START = "routeStart";
	
	public static final String IMAGE_SIZE_FOR_GALLERY = "500/600";

	public static final String CURRENT_ROUTE_ID = "current_route_id";
	
	public static final String CURRENT_ROUTE_NAME = "current_route_name";

	// key-attributes for get request
	public static final String KEY_USERNAME = "username";

	public static final String KEY_PASSWORD = "password";
	
	public static final String PREFERENCES_LOGIN_DATA = "loginData";

	public static final String POI_POSITION = "poi_id";
	
	/**
	 * The minimum zoom the user is allowed
	 */
	public static final int MIN_ZOOM = 0;
		
	/**
	 * The maximum zoom the user is allowed
	 */
	public static final int MAX_ZOOM = 17;

	/**
	 * Accuracy of GPS where no notification should happen
	 */
	public static final int POSSIBLE_ACCURACY = 70;

	/**
	 * Max distance in meter between User and POA
	 */
	public static final int DISTANCE_OF_POA_TO_USER = 40;

	/**
	 * Max distance in meter between User and RoutePoint for entering a detour
	 */
	public static final int MAX_DISTANCE_OF_USER_TO_TRACK = 80;
	
	/**
	 * Max distance in meter between trackpoint to get more trackpoints in current location
	 */
	public static final int MAX_DISTANCE_OF_TRACKPOINTS = 30;

	/**
	 * Min time for the GPS listener to update
	 */
	public static final int NEARESTPOILOCATIONLISTENER_UPDATE_TIME = 3 * 1000;

	/**
	 * Min distance in meter for the GPS listener to update
	 */
	public static final int NEARESTPOILOCATIONLISTENER_UPDATE_DISTANCE = 10;
	
	/**
	 * after this time the dialog should disappear
	 */
	public static final int MAXTIME_FOR_POI_DIALOG = 3 * 15 * 1000;
	
	/**
	 * Expand constant for bbox in meter for poi at current position
	 */
	public static final int EXPANDBBOX = 100;
	
	/**
	 * Expand constant for bbox in km for download of osm tiles
	 */
	public static final int EXPANDBBOX_FOR_DOWNLOAD_OF_TILES = 5;

	/**
	 * Text size of title-element in expandable list view / no of sp
	 */
	public static final int EXPANDABLE_LIST_TITLE = 20;

	/**
	 * Text size of normal-element in expandable list view / no of sp
	 */
	public static final int EXPANDABLE_LIST_TEXT = 16;

	/**
	 * distance in meter where update of POI-List will take place
	 */
	public static final float POI_LIST_UPDATE_DISTANCE = 200;
	
	/**
	 * time in millisecs where update of POI-List will take place
	 */
	public static final long POI_LIST_UPDATE_TIME = 5 * 1000;
	
	/**
	 * time in millisecs for choice of best provider
	 */
	public static final long BESTPROVIDERCHOICE = 1 * 60 * 1000;
	
	/**
	 * Broadcast action for a click on a POI
	 */
	public static final String CLICK_ON_POI = "de.belsanex.g4b.click_on_poi";

	// Actions
	public static final String NEW_POSITION_ACTION = "de.belsanex.g4b.new_pos";
	
	/**
	 * Receivers match these actions by exact string, so a changed value must be changed on both
	 * the sending and receiving side.
	 */
	public static final String NAVIGATON_END = "de.belsanex.g4b.navigation_end";

	public static final String NAVIGATON_SHOULD_END = "de.belsanex.g4b.navigation_should_end";

	public static final String NEW_POSITION_ACTION_FAR_AWAY = "de.belsanex.g4b.new_position_far_away";

	public static final String NEW_POSITION_OF_POI = "de.belsanex.g4b.new_position_of_poi";

	public static final String NAVIGATOR_ACTION = "de.belsanex.g4b.navigator";

	public static final String FOLLOW_ACTION = "de.belsanex.g4b.follow_location";

	public static final String SIMULATION_START_ACTION = "de.belsanex.g4b.simulation";

	public static final String SIMULATION_STOP_ACTION = "de.belsanex.g4b.simulation_stop";

	public static final String NEW_POI_ACTION = "de.belsanex.g4b.new_poi";

	public static final String NEW_POI_LIST_ACTION = "de.belsanex.g4b.new_poi_list";

	public static final String POI_PASSED_ACTION = "de.belsanex.g4b.poi_passed";
	
	public static final String NEW_ROUTE_ACTION = "de.belsanex.g4b.new_route";
	
	/**
	 * This has the same string as NAVIGATON_END. A receiver registered for either action receives
	 * broadcasts sent with both.
	 */
	public static final String NEXT_POA = "de.belsanex.g4b.navigation_end";
	
	public static final String NEW_POSITION_OF_USER = "de.belsanex.g4b.newPositionOfUser";

	// audio-attribute for map
	public static final String AUDIO = "audio";

	public static final String IMAGES = "images";

	// tiles (icons to display on map) attribute for map
	public static final String TILES = "tiles";

	// length-attribute for map
	public static final String LENGTH = "LENGTH";

	// POI description
	public static final String POI = "poi";

	public static final String POIS = "pois";

	public static final String DESCRIPTION = "description";

	// Gpxtrack for long track
	public static final String GPX_TRACK = "gpx_track";

	// Route description
	public static final String ROUTE = "route";

	// distance-attribute for map
	public static final String DISTANCE = "distance";

	// media-attribute for map
	public static final String MEDIA = "media";

	public static final String PICTURES = "pictures";

	public static final String VIDEO = "video";

	public static final String ICON = "icon";
	
	public static final String JSON = "json";

	// position-attribute for map
	public static final String POSITION = "position";

	// position name for my location
	public static final String MY_LOCATION = "currentlocation";

	public static final String OFFLINEMODE = "offlinemode";

	/**
	 * OSMDROID
	 */
	public static final String OSMDROID = "osmdroid";

	// HomeIntent
	public static final String HOME_INTENT = "homeintent";

	/**
	 * Statusbar
	 */
	public static final int STATUSBAR_ID = 2;

	/**
	 * Extra key under which StatusbarAdapter attaches a POI to the click intent.
	 */
	public static final String STATUSBAR_POI = "model";

	/**
	 * The name of the Key for the Homeactivity
	 */
	public static final String SHOW_ACTIONBAR = "is_dashboard";

	/**
	 * List of POIs hardcoded String
	 */
	public static final String LIST_OF_POIS = "List of POIs";

	/**
	 * Map hardcoded String
	 */
	public static final String MAP = "map";

	/**
	 * Map with POIs hardcoded String
	 */
	public static final String MAP_WITH_POIS = "Map with POIs";

	/**
	 * Splash-time in msec
	 */
	public static final int SPLASH_TIME = 1 * 5 * 1000;

	/**
	 * This has the same value as ROUTE, so both address the same key in one Bundle or Intent.
	 */
	public static final String ROUTELISTNAME = "route";

	// preferences key name
	public static final String TALKBACKACTIVE = "de.belsanex.g4b.talkBackActive";

	/**
	 * Option for HaptiMap activities
	 */
	public static final String HAPTIMAP_DESTINATION = "destination";
	/**
	 * Action string that the receiving activity's intent filter must declare exactly.
	 */
	public static final String START_HAPTIMAP = "BearingBase.intent.action.Launch";

	/**
	 * Option for settings screen
	 */
	public static final String SIMULATIONMODE = "simulationmode";

	public static final String TTSMODE = "ttsmode";

	/**
	 * Tourguide
	 */
	public static final String TOURGUIDE = "de.belsanex.g4b.TourGuide";
	
	/**
	 * Whether to always show fullscreen
	 */
	public static boolean FULLSCREENMODE = false;
	
	/**
	 * If a POI in a dialog should be read us by TTS
	 */
	public static boolean POIDETAIL_TEXTTOSPEECH = false;
}
