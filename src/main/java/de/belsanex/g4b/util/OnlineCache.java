package de.belsanex.g4b.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.belsanex.g4b.exceptions.NotInitializedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * This offers the same operations as OfflineCache but stores files in app-private directories from
 * Context.getDir, so it needs no external storage. Save methods take a stream the caller opened
 * instead of fetching URLs themselves.
 */
public class OnlineCache{

	private static File routeDir;

	private static File poiDir;
	
	private static File imageDir;
	
	private static File mediaDir;
	
	private static final String ROUTE_FILE_NAME = "route_list.json";
	
	private static final String POIS_FILE_NAME = "poi_list.json";
	
	private static final String TAG = OnlineCache.class.getSimpleName();
	
	private static OnlineCache instance = null;
	
	private OnlineCache(){

	}
	
	public static OnlineCache getInstance() throws NotInitializedException{
		
		// routeDir doubles as the readiness flag. initialize assigns it first, followed by the
		// other three directories.
		if(routeDir == null)
		{
			throw new NotInitializedException();
		}
		
		if(instance == null){
			
			instance = new OnlineCache();
			
		}
		
		return instance;
		
	}
	
	/**
	 * Sets up the cache directories in the private storage of the app.
	 * @param ctx
	 */
	public static void initialize(Context ctx){

		// getDir creates the directory if it is missing. Calling
		// initialize again just reassigns the same directories.
		routeDir = ctx.getDir("routes", Context.MODE_PRIVATE);
		poiDir = ctx.getDir("pois", Context.MODE_PRIVATE);
		imageDir = ctx.getDir("images", Context.MODE_PRIVATE);
		mediaDir = ctx.getDir("media", Context.MODE_PRIVATE); 

	}
	
	/**
	 * Only the four app-private directories are swept; there is no tiles folder here.
	 */
	public void clearCache(int numDays){
		this.clearCacheFolder(routeDir, numDays);
		this.clearCacheFolder(poiDir, numDays);
		this.clearCacheFolder(imageDir, numDays);
		this.clearCacheFolder(mediaDir, numDays);
	}

	
	private int clearCacheFolder(File folder, int numDays){
		int deletedFiles = 0;
		if (folder != null && folder.isDirectory()){
			try{
				// Cutoff in epoch milliseconds. For numDays = 1 it is 86,400,000 ms before now.
				long purgeTime = new Date().getTime() - (numDays*24*60*60*1000L);
				for (File child : folder.listFiles()){
					// The subtree is purged before the directory itself, because File.delete fails
					// on a non-empty directory.
					if(child.isDirectory()){
						deletedFiles += clearCacheFolder(child, numDays);
					}
					if(child.lastModified() < purgeTime){
						Log.d(TAG, "delete " + child.getAbsolutePath());
						// A file that cannot be deleted is skipped and not counted.
						if(!child.delete()){
							continue;
						}
						deletedFiles++;
					}
				}
				Log.i(TAG, "removed all files from cache that are older then " + numDays + " days");
			} catch (Exception e){
				Log.e(TAG, String.format("Failed to clean the cache, error %s", e));
			}
		}
		Log.d(TAG, Integer.toString(deletedFiles));
		return deletedFiles;
	}

	/**
	 * Reads in from is and saves the read content as route list. This method can be used to
	 * read in the route list response from the server and save this into a .json file
	 * named route_list.json in the routes directory.
	 * 
	 * The saved string can be read out using getRouteList
	 * @param is
	 * @throws IOException 
	 */
	public String saveAndReturnRouteList(InputStream is) throws IOException {

		// The name is fixed, so each call replaces the previous route list.
		File listFile = new File(routeDir.getCanonicalPath() + File.separator + ROUTE_FILE_NAME);

		writeFile(is, listFile);

		return readFile(listFile.getAbsolutePath());

	}
	
	public void saveRouteList(InputStream is) throws IOException {

		File listFile = new File(routeDir.getCanonicalPath() + File.separator + ROUTE_FILE_NAME);

		writeFile(is, listFile);

	}
	
	/**
	 * Reads in from is and saves the read content as route of the content server.
	 * This method can be used to read in the route details response from the server and
	 * save this into a .json file to the routes directory.
	 * The name of the file will be <id>.json what <id> is the id of the route result.
	 * 
	 * The saved string can be read out using getRoute
	 * @param id - id of the route
	 * @param is
	 * @throws IOException 
	 */
	public String saveAndReturnRouteDetails(InputStream is, String id) throws IOException {

		File listFile = new File(routeDir.getAbsolutePath() + File.separator + id + ".json");

		writeFile(is, listFile);

		return readFile(listFile.getAbsolutePath());

	}
	
	public void saveRouteDetails(InputStream is, String id) throws IOException {

		File listFile = new File(routeDir.getAbsolutePath() + File.separator + id + ".json");

		writeFile(is, listFile);

	}
	
	/**
	 * Reads in from is and saves the read content as a poi details content from the server.
	 * This method can be used to read in the poi details response from the server and
	 * save this into a .json file to the pois directory.
	 * The name of the file will be <id>.json what <id> is the id of the poi.
	 * 
	 * The saved string can be read out using getPOI
	 * @param is
	 * @throws IOException 
	 */
	public String saveAndReturnPOIDetails(InputStream is, int id) throws FileNotFoundException, IOException {

		File listFile = new File(poiDir.getAbsolutePath() + File.separator + id + ".json");

		writeFile(is, listFile);

		return readFile(listFile.getAbsolutePath());

	}
	
	public void savePOIDetails(InputStream is, int id) throws FileNotFoundException, IOException {

		File listFile = new File(poiDir.getAbsolutePath() + File.separator + id + ".json");

		writeFile(is, listFile);

	}
	
	/**
	 * Reads in from is and saves the read content as a gpx track content from the server.
	 * This method can be used to read in the gpx track response from the server and
	 * save this into a .xml file to the routes directory.
	 * The name of the file will be <id>.xml what <id> is the id of the route result.
	 * 
	 * The saved string can be read out using getGPXTrack
	 * @param is - inputstream to read gpx track data
	 * @param id - id of the route
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public String saveAndReturnGPXTrack(InputStream is, String id) throws FileNotFoundException, IOException {

		File listFile = new File(routeDir.getAbsolutePath() + File.separator + id + ".xml");

		writeFile(is, listFile);
		
		return readFile(listFile.getAbsolutePath());

	}
	
	public void saveGPXTrack(InputStream is, String id) throws FileNotFoundException, IOException {

		File listFile = new File(routeDir.getAbsolutePath() + File.separator + id + ".xml");

		writeFile(is, listFile);
		
		return ;

	}
	
	public Drawable saveAndReturnImage(InputStream is, String url) throws FileNotFoundException, IOException {

		String imageName = new File(url).getName();
		
		Log.d(TAG, "store " + imageName + " in " + imageDir.getAbsolutePath());

		File listFile = new File(imageDir.getAbsolutePath() + File.separator + imageName);

		writeFile(is, listFile);
		
		return Utilities.getDrawableFromPath(listFile.getAbsolutePath());

	}
	
	public void saveImage(InputStream is, String url) throws FileNotFoundException, IOException {

		String imageName = new File(url).getName();

		Log.d(TAG, "store " + imageName + " in " + imageDir.getAbsolutePath());

		File listFile = new File(imageDir.getAbsolutePath() + File.separator + imageName);

		writeFile(is, listFile);

	}
	
	public void saveMediaFile(InputStream is, String url) throws FileNotFoundException, IOException {

		String fileName = new File(url).getName();

		// An empty name returns here without reading or closing is. On this path the caller still
		// owns the stream.
		if (fileName == null || fileName.trim().length() == 0)
		{
			return;
		}
		
		Log.d(TAG, "store " + fileName + " in " + mediaDir.getAbsolutePath());

		File mediaFile = new File(mediaDir.getAbsolutePath() + File.separator + fileName);

		writeFile(is, mediaFile);

	}
	
	public String saveMediaAndReturnPath(InputStream is, String url) throws FileNotFoundException, IOException {

		String fileName = new File(url).getName();

		if (fileName == null || fileName.trim().length() == 0)
		{
			// This returns the media directory path plus "/" while is stays unread and open.
			return mediaDir.getAbsolutePath() + "/" + fileName;
		}
		
		Log.d(TAG, "store " + fileName + " in " + mediaDir.getAbsolutePath());

		File mediaFile = new File(mediaDir.getAbsolutePath() + File.separator + fileName);

		writeFile(is, mediaFile);
		
		return mediaDir.getAbsolutePath() + "/" + fileName;
	}
	
	/**
	 * Reads in from is and saves the read content as poi list. This method can be used to
	 * read in the poi list response from the server and save this into a .json file
	 * named poi_list.json in the pois directory.
	 * 
	 * The saved string can be read out using getPOIList
	 * @param is
	 * @throws IOException 
	 */
	public String saveAndReturnPOIList(InputStream is) throws IOException {

		File listFile = new File(poiDir.getAbsolutePath() + File.separator + POIS_FILE_NAME);

		writeFile(is, listFile);
		
		return readFile(listFile.getAbsolutePath());

	}
	
	
	public void savePOIList(InputStream is) throws IOException{

		File listFile = new File(poiDir.getAbsolutePath() + File.separator + POIS_FILE_NAME);

		writeFile(is, listFile);
		
		return;

	}

	/**
	 * Returns the content of the route list file as a string.
	 * File can be written with saveRouteList
	 * @return - route list json file as string or null if not cached
	 * @throws IOException 
	 */
	public String getRouteList() throws IOException{

		// Returns null rather than throwing when the list was never saved.
		if(!new File(routeDir.getAbsolutePath() + File.separator + ROUTE_FILE_NAME).exists()){

			return null;

		}
		
		String filePath = routeDir.getAbsolutePath() + File.separator + ROUTE_FILE_NAME;

		return readFile(filePath);

	}

	/**
	 * Returns the content of the route file for the given id
	 * File can be written with saveRouteDetails
	 * @param id - route id
	 * @return - the file content as a string or null if file does not exist
	 * @throws IOException 
	 */
	public String getRoute(String id) throws IOException{

		File file = new File(routeDir.getAbsolutePath() + File.separator + id + ".json");

		if(!file.exists()){

			return null;

		}

		return readFile(file.getAbsolutePath());

	}
	
	/**
	 * Returns the content of the poi file for the given id
	 * File can be written with savePOIDetails
	 * @param id - poi id
	 * @return - the file content as a string or null if file does not exist
	 * @throws IOException 
	 */
	public String getPOI(String id) throws IOException{

		// savePOIDetails writes an int id, so String.valueOf of that id finds the same file.
		File file = new File(poiDir.getAbsolutePath() + File.separator + id + ".json");

		if(!file.exists()){

			return null;

		}

		return readFile(file.getAbsolutePath());

	}
	
	/**
	 * Returns the Drawable for the given image name
	 * File can be written with saveImage
	 * @param id - image name
	 * @return - the image as Drawable or null if file does not exist
	 */
	public Drawable getImage(String id){

		File file = new File(imageDir.getAbsolutePath() + File.separator + id);

		if(!file.exists()){

			return null;

		}
		
		return Utilities.getDrawableFromPath(file.getAbsolutePath());

	}
	
	
	/**
	 * Returns the absolute path of the media directory
	 * @return - path of the media directory
	 */
	public String getMediaDirName(){

		return mediaDir.getAbsolutePath();

	}
	
	/**
	 * Returns true if an image with the given filename was stored to cache
	 * @param filename - image file name
	 * @return 
	 */
	public boolean isImageCached(String filename){

		File file = new File(imageDir.getAbsolutePath() + File.separator + filename);

		return file.exists();

	}
	
	/**
	 * Returns true if an media file with the given filename was stored to cache
	 * @param filename - media file name
	 * @return 
	 */
	public boolean isMediaCached(String filename){

		File file = new File(mediaDir.getAbsolutePath() + File.separator + filename);

		return file.exists();

	}
	

	/**
	 * Returns the poi list file as a string
	 * File can be written with savePOIList
	 * @return - the file content as a string or null if file does not exist
	 * @throws IOException 
	 */
	public String getPOIList() throws IOException{

		File file = new File(poiDir.getAbsolutePath() + File.separator + POIS_FILE_NAME);

		if(!file.exists()){

			return null;

		}

		return readFile(file.getAbsolutePath());

	}

	/**
	 * Returns the gpx track file as a string
	 * File can be written with saveGPXTrack
	 * @return - the file content as a string or null if file does not exist
	 * @throws IOException 
	 */
	public String getGPXTrack(String id) throws IOException{

		File file = new File(routeDir.getAbsolutePath() + File.separator + id + ".xml");

		if(!file.exists()){

			return null;

		}

		return readFile(file.getAbsolutePath());

	}
	
	/**
	 * Reads out the whole file with the given filepath
	 * 
	 * @param filePath
	 * @return
	 * @throws IOException
	 */
	private static String readFile(String filePath) throws IOException{

		BufferedReader br = new BufferedReader(new FileReader(filePath));
		
		String line = null;
		
		StringBuilder strBuilder = new StringBuilder();

		// readLine drops terminators and one \n is added per line, so "a\r\nb" comes back as
		// "a\nb\n", and an empty file gives "". FileReader uses the platform default charset. The
		// reader is closed on success and on error.
		try {
			while((line = br.readLine()) != null){

				strBuilder.append(line + "\n");

			}
		} finally {
			br.close();
		}

		return strBuilder.toString();

	}

	/**
	 * Reads the whole input stream and saves it to the given file.
	 * 
	 * @param is
	 * @param saveFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void writeFile(InputStream is, File saveFile) throws FileNotFoundException,
	IOException {
		// is is closed in every case, even if the file cannot be opened. FileOutputStream
		// truncates an existing file.
		// A request answered with anything but 200 gives no stream, and nothing is saved.
		if (is == null) {
			throw new IOException("no content for " + saveFile.getName());
		}
		try {
			FileOutputStream listOutputstream = new FileOutputStream(saveFile);

			try {
				byte[] buffer = new byte[4096];
				int len1 = 0;
				while ((len1 = is.read(buffer)) != -1) {
					listOutputstream.write(buffer, 0, len1);

				}
			} finally {
				listOutputstream.close();
			}
		} catch (IOException e) {
			// a partly written file would be read as the cached content
			saveFile.delete();
			throw e;
		} finally {
			is.close();
		}
	}

	/**
	 * Creates a directory with the given name if the directory does not exist yet
	 * otherwise the createDir has no effects.
	 */
	protected static void createDir(File dir) {

		if (!dir.exists()) {

			// mkdir creates only the last path element, and a failure is only logged.
			if (!dir.mkdir()) {

				Log.d(TAG, "Creation of " + dir.getAbsolutePath() + " directory failed");

			}

		}

	}	

}
