package de.belsanex.g4b.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import de.belsanex.g4b.exceptions.NotInitializedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Singleton class which provides functionality for an offline cache
 */
public class OfflineCache {
	
	/**
	 * All directory fields stay null until initialize succeeds. Instance methods reach them only
	 * through getInstance, which refuses before that.
	 */
	private static File mediaDir;
	
	private static File poiDir;
	
	private static File routeDir;
	
	private static File imageDir;
	
	private static final String ROUTE_FILE_NAME = "route_list.json";
	
	private static final String POIS_FILE_NAME = "poi_list.json";
	
	private static final String TAG = OfflineCache.class.getSimpleName();

	
	private static OfflineCache instance = null;
	
	private static boolean isInitialized = false;
	
	private OfflineCache(){

	}
	
	/**
	 * Returns the instance of this class and an exception if not this class could be initiated correctly.
	 * 
	 * @return       Instance of this class
	 * @exception    NotInitializedException if the cache has not been initialized correctly.
	 */
	public static OfflineCache getInstance() throws NotInitializedException{

		// initialize returns early without external storage or on an IOException, leaving the flag
		// false. Every call then throws until a later initialize succeeds.
		if(!isInitialized)
		{
			throw new NotInitializedException();
		}
		
		if(OfflineCache.instance == null){
			
			OfflineCache.instance = new OfflineCache();
			
		}
		
		return OfflineCache.instance;
		
	}
	
	/**
	 * Initializer. Creates the directories tourguide/[routes],[pois],[images],[media] on the
	 * external storage if it is available.
	 */
	public static void initialize(Context ctx) {
		
		if(!Utilities.isSDCardAvailable()) 
		{
			return;
		}
		
		if(isInitialized)
		{
			return;
		}
		
		try {
			String dirName = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator + "tourguide";
			// mkdir creates one level only, so the tourguide parent has to exist before the four
			// subdirectories are made.
			createDir(new File(dirName));
			routeDir = new File(dirName + File.separator + "routes");
			createDir(routeDir);
			poiDir = new File(dirName + File.separator + "pois");
			createDir(poiDir);
			imageDir = new File(dirName + File.separator + "images");
			createDir(imageDir);
			mediaDir = new File(dirName + File.separator + "media");
			createDir(mediaDir);
			// This is set only after all four paths are assigned. createDir merely logs a failed
			// mkdir, so this flag means the paths are set, not that every directory exists.
			isInitialized = true;
		} catch (IOException e) {
			Log.e(TAG,"OfflineCache not initialized: Cannot access external storage");
		} 
		
	}
	
	/**
	 * Checks whether a route is already downloaded and return true if it already exist, otherwise false
	 * @param uid    Route id
	 * @return       True if route exists, false otherwise
	 */
	public boolean isRouteDownloaded(String uid){

		// This looks for <uid>.xml, the file saveGPXTrack writes, not the <uid>.json written by
		// saveRouteDetails.
		if(isInitialized && routeDir.exists()){

			for(File file : routeDir.listFiles()){

				if(file.isFile() && file.getName().equals(uid + ".xml")){

					return true;

				}

			}

			return false;

		} else {

			return false;

		}

	}
	
	/**
	 * Clears the cache by removing all files that are older then numDays. The cache includes:
	 * <ul>
	 * <li>the directory for routes</li>
	 * <li>the directory for pois</li>
	 * <li>the directory for images</li>
	 * <li>the directory for media files</li>
	 * <li>the directory for the map tiles</li>
	 * </ul>
	 * 
	 * @param numDays the number of days
	 */
	public void clearCache(int numDays){
		// A directory that is still null is skipped inside clearCacheFolder.
		this.clearCacheFolder(routeDir, numDays);
		this.clearCacheFolder(poiDir, numDays);
		this.clearCacheFolder(imageDir, numDays);
		this.clearCacheFolder(mediaDir, numDays);
		// The tiles folder has no field of its own. It is located again under tourguide and purged
		// only while external storage is available.
		if (Utilities.isSDCardAvailable()){
			String strTileDir = Environment.getExternalStorageDirectory().getPath()
			+ "/" + "tourguide/" + "/"
			+ "tiles"; 
			File tileDir = new File(strTileDir);
			clearCacheFolder(tileDir, numDays);
		}
	}

	/**
	 * Cleans a specified folder. Removes all entries recursively that are older then numDays.
	 * @param folder the folder
	 * @param numDays the number of days
	 * @return the number of deleted files
	 */
	private int clearCacheFolder(File folder, int numDays){
		int deletedFiles = 0;
		if (folder != null && folder.isDirectory()){
			try{
				// Cutoff in epoch milliseconds. For numDays = 7, 7*24*60*60 gives 604800 seconds,
				// and the 1000L factor makes it 604,800,000 ms before now as a long. With numDays
				// = 0, everything modified before this moment is purged.
				long purgeTime = new Date().getTime() - (numDays*24*60*60*1000L);
				for (File child : folder.listFiles()){
					// Children are purged first because File.delete fails on a non-empty
					// directory. A subdirectory is removed only once it has been emptied and is
					// itself older than the cutoff.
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
	 * on the path tourguide/routes/route_list.json on the external storage.
	 * 
	 * The saved string can be read out using getRouteList
	 * @param is
	 * @throws IOException 
	 */
	public String saveAndReturnRouteList(InputStream is) throws IOException {

		// The name is fixed, so each call replaces the previous route list.
		File listFile = new File(routeDir.getCanonicalPath() + File.separator + ROUTE_FILE_NAME);

		writeFile(is, listFile);

		// The string is reread from disk, so its line breaks are the \n that readFile produces.
		return readFile(listFile.getAbsolutePath());

	}
	
	public void saveRouteList(InputStream is) throws IOException {

		File listFile = new File(routeDir.getCanonicalPath() + File.separator + ROUTE_FILE_NAME);

		writeFile(is, listFile);

	}
	
	/**
	 * Reads in from is and saves the read content as route of the content server.
	 * This method can be used to read in the route details response from the server and
	 * save this into a .json file to the directory tourguide/routes.
	 * The name of the file will be <id>.json what <id> is the id of the route result.
	 * 
	 * The saved string can be read out using getRoute
	 * @param id - id of the route
	 * @param is
	 * @throws IOException 
	 */
	public String saveAndReturnRouteDetails(InputStream is, String id) throws IOException {

		// id is used verbatim as the file name stem, e.g. id 12 gives routes/12.json.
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
	 * save this into a .json file to the directory tourguide/pois.
	 * The name of the file will be <id>.json what <id> is the id of the poi.
	 * 
	 * The saved string can be read out using getPOI
	 * @param is
	 * @throws IOException 
	 */
	public String saveAndReturnPOIDetails(InputStream is, int id) throws FileNotFoundException, IOException {

		// The int id becomes the file name, so getPOI(String.valueOf(id)) finds this file.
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
	 * save this into a .xml file to the directory tourguide/routes.
	 * The name of the file will be <id>.xml what <id> is the id of the route result.
	 * 
	 * The saved string can be read out using getGPXTrack
	 * @param is - inputstream to read gpx track data
	 * @param id - id of the route
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public String saveAndReturnGPXTrack(InputStream is, String id) throws FileNotFoundException, IOException {

		// This .xml file is what isRouteDownloaded looks for.
		File listFile = new File(routeDir.getAbsolutePath() + File.separator + id + ".xml");

		writeFile(is, listFile);
		
		return readFile(listFile.getAbsolutePath());

	}
	
	public void saveGPXTrack(InputStream is, String id) throws FileNotFoundException, IOException {

		File listFile = new File(routeDir.getAbsolutePath() + File.separator + id + ".xml");

		writeFile(is, listFile);
		
		return ;

	}
	
	
	/**
	 * Downloads the image from the given url unless it is already cached and returns it as Drawable.
	 * The file name of the url is used for naming the image.
	 * @param urlStr
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public Drawable saveAndReturnImage(String urlStr) throws FileNotFoundException, IOException {

		String imageName = new File(urlStr).getName();

		Log.d(TAG, "store " + imageName + " in " + imageDir.getAbsolutePath());

		File listFile = new File(imageDir.getAbsolutePath() + File.separator + imageName);

		// An existing file is used as is, and the URL is not fetched again.
		writeFileIfNotExists(urlStr, listFile);
		
		return Utilities.getDrawableFromPath(listFile.getAbsolutePath());

	}
	
	public void saveImage(String urlStr) throws FileNotFoundException, IOException {

		// A POI without an icon passes no URL, and then nothing is fetched.
		if (urlStr == null)
		{
			return;
		}

		String imageName = new File(urlStr).getName();

		// A URL ending in "/" yields an empty name, and then nothing is fetched.
		if (imageName == null || imageName.trim().length() == 0)
		{
			return;
		}
		
		Log.d(TAG, "store " + imageName + " in " + imageDir.getAbsolutePath());

		File listFile = new File(imageDir.getAbsolutePath() + File.separator + imageName);

		writeFileIfNotExists(urlStr, listFile);

	}
	
	public void saveMediaFile(String urlStr) throws FileNotFoundException, IOException {

		String fileName = new File(urlStr).getName();

		if (fileName == null || fileName.trim().length() == 0)
		{
			return;
		}
		
		Log.d(TAG, "store " + fileName + " in " + mediaDir.getAbsolutePath());

		File mediaFile = new File(mediaDir.getAbsolutePath() + File.separator + fileName);

		writeFileIfNotExists(urlStr, mediaFile);
		return;
		

	}
	
	public String saveMediaAndReturnPath(String urlStr) throws FileNotFoundException, IOException {

		String fileName = new File(urlStr).getName();

		if (fileName == null || fileName.trim().length() == 0)
		{
			// With an empty name, this returns the media directory path plus "/" without
			// downloading anything.
			return mediaDir.getAbsolutePath() + "/" + fileName;
		}
		
		Log.d(TAG, "store " + fileName + " in " + mediaDir.getAbsolutePath());

		File mediaFile = new File(mediaDir.getAbsolutePath() + File.separator + fileName);

		writeFileIfNotExists(urlStr, mediaFile);
		
		return mediaDir.getAbsolutePath() + "/" + fileName;
	}
	
	/**
	 * Saves the poi list data from the given inputstream as a json file to tourguide/pois.
	 * Note that the name of the file is static and is poi_list.json.
	 * 
	 * The saved string can be read out using getPOIList.
	 * @param is  InputStream for the content to be saved to the file.
	 * @return    Returns the saved content as a string.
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

		return readFile(routeDir.getAbsolutePath() + File.separator + ROUTE_FILE_NAME);

	}
	
	/**
	 * This is static and not guarded by isInitialized. routeDir must already be set by a
	 * successful initialize, otherwise this throws NullPointerException.
	 */
	public static boolean isRoutelistAvailable(){
		return new File(routeDir.getAbsolutePath() + File.separator + ROUTE_FILE_NAME).exists();
		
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

		// id is the bare file name as derived by saveImage, not the full URL.
		File file = new File(imageDir.getAbsolutePath() + File.separator + id);

		if(!file.exists()){

			return null;

		}

		return Utilities.getDrawableFromPath(file.getAbsolutePath());

	}
	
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
	 * @param filePath  Filepath of the file to be read out.
	 * @return    Returns the read in content as a string
	 * @throws IOException
	 */
	private static String readFile(String filePath) throws IOException{

		// FileReader decodes with the platform default charset.
		BufferedReader br = new BufferedReader(new FileReader(filePath));
		String line = null;
		StringBuilder strBuilder = new StringBuilder();

		// readLine drops each line terminator and one \n is appended per line, so "a\r\nb" reads
		// back as "a\nb\n". An empty file gives "". The reader is closed on success and on error.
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
	 *           InputStream with the content to be saved.
	 * @param saveFile
	 *           Filepath of the file to save the content.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void writeFile(InputStream is, File saveFile) throws FileNotFoundException,
	IOException {
		// Output is closed in the inner finally and the input in the outer one. is is therefore
		// closed even if the file cannot be opened, and callers cannot reuse it.
		// A request answered with anything but 200 gives no stream, and nothing is saved.
		if (is == null) {
			throw new IOException("no content for " + saveFile.getName());
		}
		try {
			// FileOutputStream truncates an existing file, so every save overwrites the previous
			// content.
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
	 * Downloads the content of the given url into the given file unless the file already exists.
	 */
	private static void writeFileIfNotExists(String url, File saveFile) throws FileNotFoundException, IOException{
		
		// Existence alone counts as cached, and the URL is not contacted then; a download that
		// breaks off leaves no file.
		if (saveFile.exists()) return;

		InputStream is = ActivityUtilities.retrieveInputStream(url);

		try {
			OutputStream listOutputstream = new FileOutputStream(saveFile);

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
			// a partly written file would count as cached
			saveFile.delete();
			throw e;
		} finally {
			is.close();
		}

	}
	
	
	 /**
		 * Creates a directory with the given name if the directory does not exist yet
		 * otherwise the createDir has no effects.
		 */ protected static void createDir(File dir) {

			 // mkdir creates only the last path element, so the parent must already exist.
			 if (!dir.exists()) {

				 // Failure is only logged, and the caller is not told.
				 if (!dir.mkdir()) {

					 Log.d(TAG, "Creation of " + dir.getAbsolutePath() + " directory failed");

				 }

			 }

		 }
		 
		 public static boolean isInitialized(){
			 return isInitialized;
		 }

}
