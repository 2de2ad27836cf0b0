/*
 * Downloads everything needed to use the route in CurrentRoute offline: the route list, the GPX
 * track, the route details, images, POI details, icons, media files and OpenStreetMap tiles for an
 * enlarged bounding box. The files are saved through OfflineCache and to external storage. The
 * worker reports to the UI thread through integer progress values: 1 to 99 is a percentage, a
 * value above 1000 means "show the current message", and negative values are error codes. A
 * confirmed back press sets taskCanceled, which is checked before each network step. onPostExecute
 * shows success or failure depending on finishedSuccessful.
 */
package de.belsanex.g4b.threads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import de.belsanex.g4b.R;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.exceptions.NotInitializedException;
import de.belsanex.g4b.offline.BBOX;
import de.belsanex.g4b.offline.FileChecker;
import de.belsanex.g4b.offline.OSMTileInfo;
import de.belsanex.g4b.offline.StreamUtils;
import de.belsanex.g4b.offline.Util;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.Image;
import de.belsanex.g4b.pojo.Media;
import de.belsanex.g4b.pojo.POI;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.util.JSONProcessor;
import de.belsanex.g4b.util.OfflineCache;
import de.belsanex.g4b.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Tread class that handles download and creation of Smartphone folder structure
 * all files are saved on the device's external storage
 */
public class DownloadManagerThread extends HTTPManagerThread {

	private static final String TAG = DownloadManagerThread.class.getSimpleName();
	/**
	 * Becomes true only after every step, tiles included, has run without cancellation or
	 * exception; onPostExecute picks its dialog from this flag alone.
	 */
	private boolean finishedSuccessful = false;
	/**
	 * Written on the UI thread by the confirmation dialog and read by the worker before each
	 * download, so cancellation takes effect at the next step and not in the middle of a transfer.
	 */
	private boolean taskCanceled = false;
	private OfflineCache offlineCache;
	private BBOX bbox;
	/**
	 * Computed once in the constructor; it feeds both the progress weighting and the tile
	 * messages.
	 */
	private int amountofTiles;
	/**
	 * Counts every tile visited, including tiles that already existed or failed to download.
	 */
	private int tilesDownloaded;
	/**
	 * Set by the worker just before it publishes -3 or -4, and read in onProgressUpdate to show
	 * the error text.
	 */
	private String errorMessage;

	public DownloadManagerThread(Activity activity, boolean showProgress) {
		// false stops the base class from showing its own dialog; this class builds its own dialog
		// in onPreExecute.
		super(activity, activity.getString(R.string.load_routes), false);
		try
		{
			// initialize must come before getInstance; if it throws, offlineCache stays null.
			OfflineCache.initialize(activity);
			offlineCache = OfflineCache.getInstance();
		}
		catch (NotInitializedException e)
		{
			Log.e(TAG, "Could not get offline cache instance due to: ", e);
		}
		// getBBox reads CurrentRoute, so a route must be set before this task is constructed.
		bbox = getBBox();
		amountofTiles = FileChecker.getAmountofFiles(Config.MIN_ZOOM, Config.MAX_ZOOM, bbox);
	}

	@Override
	protected void onPreExecute() {
		//Create and show progress spinner
		dialog = new ProgressDialog(activity) {

			@Override
			public void onBackPressed() {
				Log.d(TAG, "progress dialog onBackPressed ...");

				// A back press asks for confirmation instead of closing the dialog, so the
				// download is not dropped by accident.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
				builder.setTitle("Abbrechen");
				builder.setMessage("Wollen Sie den Download wirklich beenden?");
				builder.setCancelable(false);
				builder.setPositiveButton("Ja", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(TAG, "cancel dialog and async task ...");

						if (DownloadManagerThread.this.dialog.isShowing())
						{
							DownloadManagerThread.this.dialog.cancel();
						}
						// cancel(true) interrupts the worker and makes AsyncTask call onCancelled
						// instead of onPostExecute; the flag set next makes the worker return at
						// its next check.
						boolean canceled = DownloadManagerThread.this.cancel(true);
						Log.d(TAG, "Task canceled = "+canceled);
						taskCanceled = true;
					}
				});
				builder.setNegativeButton("Nein", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Nichts tun
					}
				});
				builder.create();
				builder.show();
			}

		};
		dialog.setMessage("Route wird geladen");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.show();
	}

	@Override
	protected ArrayList<Object> doInBackground(Object... params) {
		try
		{
			// 0 falls through to the default case of onProgressUpdate, so it changes nothing on
			// screen.
			publishProgress(0);
			ArrayList<Object> any = new ArrayList<Object>();
			if(Utilities.isSDCardAvailable())
			{
				//Clear Cache
				OfflineCache.getInstance().clearCache(0);
				//At the start we are at 1 % always
				double currentProgress = 1;
				publishProgress((int)currentProgress);
				if (taskCanceled)
				{
					return any;
				} // end if

				//Component weighting
				//Route
				int zrlist = 5;
				int zgpx = 100;
				int zrdetails = 5;
				int zpdetails = 5;
				int zimage = 50;
				int zmedia = 5000;
				int ztile = 40;

				int npdetails = CurrentRoute.getRoute().getPois().size();
				int nimage = CurrentRoute.getRoute().getImages().size();
				for(POI poi : CurrentRoute.getRoute().getPois())
				{
					nimage += poi.getImages().size();
				}
				int nmedia = CurrentRoute.getRoute().getMedia().size();
				for (POI poi : CurrentRoute.getRoute().getPois())
				{
					nmedia += poi.getMedia().size();
				}
				int ntile = amountofTiles;

				//Everything together
				int estimatedVolume = 110 + zimage*nimage + zpdetails * npdetails + zmedia * nmedia + ztile*ntile;
				//Download route list
				Log.d(TAG, "download liste");
				message = activity.getString(R.string.download_manager_thread_sdcard_routen_liste);

				// 10000 is the "show message" code: onProgressUpdate copies the message just set
				// into the dialog.
				publishProgress(10000);
				if (taskCanceled) return null;
				offlineCache.saveRouteList(ActivityUtilities.retrieveInputStream(Config.ROUTESERVICELONG));
				// Each finished item adds its weight as a share of estimatedVolume, so progress
				// grows toward 100 from its start of 1; onProgressUpdate shows anything at or
				// above 100 as 99.
				currentProgress  = currentProgress + ( zrlist * 100.0 / estimatedVolume);
				publishProgress((int)currentProgress);
				//Download GPS route
				Log.d(TAG, "download gpx");
				message = activity.getString(R.string.download_manager_thread_sdcard_gpx);

				publishProgress(10000);
				//save gpx
				if (taskCanceled) return null;
				offlineCache.saveGPXTrack(ActivityUtilities.retrieveInputStream(CurrentRoute.getRoute().getGPXUrl()),
						CurrentRoute.getRoute().getUid());
				currentProgress  = currentProgress + ( zgpx * 100.0 / estimatedVolume);
				publishProgress((int)currentProgress);
				Log.d(TAG, "download details");
				message = activity.getString(R.string.download_manager_thread_sdcard_routen_info);

				publishProgress(10000);
				//save selected routes detail
				String routeId = CurrentRoute.getRoute().getUid();

				if (taskCanceled) return null;
				offlineCache.saveRouteDetails(ActivityUtilities.retrieveInputStream(Config.BASEURL_FOR_ROUTE
						+ routeId), routeId);
				currentProgress  = currentProgress + ( zrdetails * 100.0 / estimatedVolume);
				publishProgress((int)currentProgress);
				//run through every image to download
				Log.d(TAG, "download images");
				message = activity.getString(R.string.download_manager_thread_sdcard_images);

				publishProgress(10000);
				//save route images
				if(CurrentRoute.getRoute().getImages().size()>0)
				{
					for(Image image : CurrentRoute.getRoute().getImages()){
						if (taskCanceled) return null;
						offlineCache.saveImage(image.getUrl());
						currentProgress  = currentProgress + ( zimage * 100.0 / estimatedVolume);
						publishProgress((int)currentProgress);
					}
				}
				Log.d(TAG, "download POIs");
				message = activity.getString(R.string.download_manager_thread_sdcard_POIs);

				publishProgress(10000);

				//save poi details
				if(CurrentRoute.getRoute().getPois().size()>0)
				{
					//retrieve poi details
					for(POI poi : CurrentRoute.getRoute().getPois())
					{
						String url = Config.BASEURL_FOR_POI + poi.getUid();
						if (taskCanceled) return null;

						// The details are saved to the cache and returned as JSON, then parsed
						// into this same poi object, which the later image and media loops read.
						String poiDetails = offlineCache.saveAndReturnPOIDetails(ActivityUtilities.retrieveInputStream(url), poi.getUid());
						JSONObject jsonPOIObject = new JSONObject(poiDetails);
						JSONProcessor.createPOIWithDetails(jsonPOIObject, poi);
						currentProgress  = currentProgress + ( zpdetails * 100.0 / estimatedVolume);
						publishProgress((int)currentProgress);
					}
				}
				//download all POI images
				Log.d(TAG, "download POI images");
				message = activity.getString(R.string.download_manager_thread_sdcard_POI_images);

				for(POI poi : CurrentRoute.getRoute().getPois()){
					Log.d(TAG, "download " + poi.getImages().size() + " images for POI " + poi.getName());
					for(Image image : poi.getImages()){
						if (taskCanceled) return null;
						offlineCache.saveImage(image.getUrl());
						currentProgress  = currentProgress + ( zimage * 100.0 / estimatedVolume);
						publishProgress((int)currentProgress);
					}
					if (taskCanceled) return null;
					// Each POI's icon is saved after its images, without adding to the progress.
					offlineCache.saveImage(poi.getIcon());
				}

				//save media files
				Log.d(TAG, "download POI media");
				message = activity.getString(R.string.download_manager_thread_sdcard_POI_media);

				//Download all media files, the route's own first
				for(Media mediafile : CurrentRoute.getRoute().getMedia())
				{
					if (taskCanceled) return null;
					offlineCache.saveMediaFile(mediafile.getMediaURL());
					currentProgress  = currentProgress + ( zmedia * 100.0 / estimatedVolume);
					publishProgress((int)currentProgress);
				}
				for(POI poi : CurrentRoute.getRoute().getPois())
				{
					Log.d(TAG, "download " + poi.getMedia().size() + " mediafiles for POI " + poi.getName());

					for(Media mediafile : poi.getMedia())
					{
						if (taskCanceled) return null;
						offlineCache.saveMediaFile(mediafile.getMediaURL());
						currentProgress  = currentProgress + ( zmedia * 100.0 / estimatedVolume);
						publishProgress((int)currentProgress);
					}
				}

				//download tiles
				Log.d(TAG, "download tiles");
				message = activity.getString(R.string.download_manager_thread_sdcard_kacheln);

				publishProgress(10000);
				if (taskCanceled) return null;
				// The message now carries the tile total; downloadTile later replaces it with a
				// running count.
				message = "Download - " + amountofTiles + activity.getString(R.string.download_manager_thread_download_kacheln);
				publishProgress(10000);
				Log.d(TAG, "Amount of tiles: " + amountofTiles);
				String fileAppendix = "png.tile";
				//download all tiles (Stufe 0 bis 17)
				for(int z = Config.MIN_ZOOM; z <= Config.MAX_ZOOM; z++){
					//bbox needs to be from left upper to right lower i.e. Max Lat is left upper
					OSMTileInfo leftUpperCorner = Util.getMapTileFromCoordinates(bbox.getMaxLat(), bbox.getMinLon(), z);
					OSMTileInfo rightLowerCorner = Util.getMapTileFromCoordinates(bbox.getMinLat(), bbox.getMaxLon(), z);
					//loop through x axis
					for(int x = leftUpperCorner.x; x <= rightLowerCorner.x; x++){
						//loop through y axis
						for(int y = leftUpperCorner.y; y <= rightLowerCorner.y; y++){
							if (taskCanceled) return null;
							OSMTileInfo tile = new OSMTileInfo(x, y, z);
							// downloadTile skips files that already exist, but the counter and the
							// progress still advance for them.
							downloadTile(tile, fileAppendix);
							tilesDownloaded++;
							currentProgress  = currentProgress + (ztile * 100.0 / estimatedVolume);
							publishProgress((int)currentProgress);
						}
					}

				}
				if (taskCanceled) return null;
				message = "Download finished";
				// 100 shows as 99 through the clamp in onProgressUpdate; the 10000 that follows
				// shows "Download finished".
				publishProgress(100);
				publishProgress(10000);
				finishedSuccessful = true;
			}
			else
			{
				Log.w(TAG, "SD card not available");
				// No SD card returns an empty list with finishedSuccessful still false, so the -1
				// message is followed by the failure dialog.
				publishProgress(-1);
			}
			return any;
		}catch(UnknownHostException u){
			Log.e(TAG, "Route download error", u);
			errorMessage = u.getLocalizedMessage();
			publishProgress(-4);
		}catch (Exception e) {
			Log.e(TAG, "Route download error", e);
			errorMessage = e.getLocalizedMessage();
			publishProgress(-3);
		}
		return null;
	}

	/**
	 * After cancel(true) AsyncTask calls this instead of onPostExecute, once doInBackground has returned.
	 */
	@Override
	protected void onCancelled() {
		try{
			// The cache is initialized again before use so it can be cleared even if the
			// constructor's attempt failed.
			OfflineCache.initialize(activity);
			//remove the partially downloaded data
			OfflineCache.getInstance().clearCache(0);
		}
		catch (NotInitializedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		//Remove the existing progress spinner
		publishProgress(100);
		dialog.dismiss();
		dialog.cancel();

		if (finishedSuccessful)
		{
			//Dialog mit Erfolgsmeldung erzeugen und anzeigen.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

			// setze Dialog Titel
			alertDialog.setTitle("Fertig");

			// Setze Dialog Nachricht
			alertDialog.setMessage("Die Themenroute wurde erfolgreich geladen.\nSie ist in der Routenliste farblich hervorgehoben.");

			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			});

			alertDialog.create();

			alertDialog.show();
		}
		else
		{
			//Dialog mit Fehlschlagmeldung erzeugen und anzeigen.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

			// setze Dialog Titel
			alertDialog.setTitle("Fehler");

			// Setze Dialog Nachricht
			alertDialog.setMessage("Die Themenroute konnte nicht geladen werden.");

			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					try {
						// Partial data is cleared only when the user confirms the failure dialog.
						OfflineCache.getInstance().clearCache(0);
					} catch (NotInitializedException e) {
						Log.w(TAG, "Could not clear cache");
					}
				}
			});

			alertDialog.create();

			alertDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {

		if (values[0] instanceof Integer){
			int i = (Integer)values[0];
			if (i > 1000 ) {
				dialog.setMessage(message);
			}else {
				//Process value
				if (i > 0 && i<100) {
					//Update progress
					dialog.setProgress(i);
				}else if (i >= 100) {
					// Keeps the bar just below full until the dialog is dismissed.
					dialog.setProgress(99);
				} else {
					switch (i) {
					case -1:
						//SDKarte nicht verfuegbar, Meldung anzeigen.
						new ExceptionSimple(activity, activity.getString(R.string.check_sd_card_title), activity.getString(R.string.check_sd_card_message), activity.getString(R.string.dialog_ok), true);
						break;
					case -2:
						//Verzeichnis konnte nicht erstellt werden.
						new ExceptionSimple(activity, "Directory creation", "Error during creation of directories", activity.getString(R.string.dialog_ok), true);
						break;
					case -3:
						new ExceptionSimple(activity, "Interner Fehler", errorMessage, activity.getString(R.string.dialog_ok), true);
						break;
					case -4:
						//no routes were found
						new ExceptionSimple(activity, activity.getString(R.string.listRouten_no_routes_title), activity.getString(R.string.listRouten_no_routes), activity.getString(R.string.dialog_ok), true);
						break;
					default:
						break;
					}
				}
			}
		}

	}

	private BBOX getBBox(){
		// The route box stores degrees times 10^6 as integers, so dividing by 1E6 gives degrees;
		// for example, 52520000 becomes 52.52. The arguments are passed in the order north, east,
		// south, west.
		BBOX bbox = new BBOX(CurrentRoute.getRoute().getBbox().getLatNorthE6() / 1E6, CurrentRoute.getRoute().getBbox().getLonEastE6() / 1E6,
				CurrentRoute.getRoute().getBbox().getLatSouthE6() / 1E6, CurrentRoute.getRoute().getBbox().getLonWestE6() / 1E6);
		Log.d(TAG, "MaxLat: " + bbox.getMaxLat());
		Log.d(TAG, "MinLat: " + bbox.getMinLat());
		Log.d(TAG, "MaxLon: " + bbox.getMaxLon());
		Log.d(TAG, "MinLon: " + bbox.getMinLon());

		//enlarge bbox
		bbox.expandBBOX(Config.EXPANDBBOX_FOR_DOWNLOAD_OF_TILES);
		
		Log.d(TAG, "newMaxLat: " + bbox.getMaxLat());
		Log.d(TAG, "newMinLat: " + bbox.getMinLat());
		Log.d(TAG, "newMaxLon: " + bbox.getMaxLon());
		Log.d(TAG, "newMinLon: " + bbox.getMinLon());
		return bbox;
	}

	/**
	 * downloads a single tile from open street map server and saves it on the smartphones SD card
	 * @param tile the tile which should be downloaded
	 */
	public void downloadTile (OSMTileInfo tile, String fileEnd){

		InputStream in = null;
		OutputStream out = null;

		String pBaseURL = "http://tile.openstreetmap.org/%d/%d/%d.png";

		String openStreetMapTilesURL = String.format(pBaseURL, tile.zoom, tile.x, tile.y);

		Log.d(TAG, "TileURL " + openStreetMapTilesURL);

		File sdcard = Environment.getExternalStorageDirectory(); 
		File DownloadDirectory = new File(sdcard.getPath() + "/" + "tourguide/" + "/" + "tiles");
		if (!DownloadDirectory.exists()){     
			// The mkdirs result is only logged; the exists check that follows decides whether to
			// go on, so a directory created by someone else also counts.
			if(DownloadDirectory.mkdirs()) Log.d(TAG, "Main directory did not exist, but has been created");
		
		}		
		//only continue if the main directory exists or has been created
		if (DownloadDirectory.exists()){
			File tileColumnDirectory = new File(DownloadDirectory + "/" + tile.zoom +"/"+ tile.x);
			if (!tileColumnDirectory.exists()){
				tileColumnDirectory.mkdirs();		
			}
			if (tileColumnDirectory.exists()){
				File newFile = new File(tileColumnDirectory + File.separator + tile.y + "." + fileEnd);

				//only download tile if it does not receive yet		
				if (!newFile.exists()) {
					//download tile if it is not locally available on the smartphone
					try {
						in = new BufferedInputStream(new URL(
								openStreetMapTilesURL).openStream(),
								8192);

						final FileOutputStream fout = new FileOutputStream(newFile);

						out = new BufferedOutputStream(fout, 8192);
						StreamUtils.copy(in, out);
						// The stream is flushed here; the finally block closes both streams
						// whether the copy succeeded or failed.
						out.flush();

					} catch (Exception e) {
						Log.d(TAG,"Error downloading: " + e.getMessage());
						// a partly written tile would be skipped as present by the next download
						newFile.delete();
					} finally {
						StreamUtils.closeStream(in);
						StreamUtils.closeStream(out);
					}

					}
				// tilesDownloaded is only increased after this method returns, so +1 gives the
				// number of the current tile. The message is updated even when the tile was
				// skipped or failed.
				message = "Karten Download\n" + (tilesDownloaded + 1) + " " + activity.getString(R.string.download_manager_thread_osm_kacheln_von) + " " + amountofTiles + " " + activity.getString(R.string.download_manager_thread_osm_wurden_runtergeladen);
				publishProgress(10000);
			}else Log.w(TAG, "Creation of subdirectories failed");
		} else Log.w(TAG, "Creation of main directory failed");
	}

}
