/*
 * Loads the images of one GeoObject off the UI thread and shows them in one of two modes, chosen
 * by whether gridAdapter is null. With no adapter, only the image at index detailImg is fetched,
 * first looked up in the caller's bigImgList and added to it on a miss, and then shown with its
 * description in a DetailImageDialog. With an adapter, every URL is fetched in order, and the grid
 * is refreshed after each one through publishProgress. A progress dialog opens in onPreExecute
 * when there are URLs and closes in onPostExecute.
 */
package de.belsanex.g4b.threads;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.GridView;

import de.belsanex.g4b.R;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.adapter.GridViewAdapter;
import de.belsanex.g4b.dialog.DetailImageDialog;
import de.belsanex.g4b.pojo.GeoObject;
import de.belsanex.g4b.pojo.Image;
import de.belsanex.g4b.pojo.ImageHolder;
import de.belsanex.g4b.util.ActivityUtilities;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class ImageLoaderThread extends AsyncTask<Context, String, Boolean> {
    private static final String TAG = ImageLoaderThread.class.getSimpleName();
    /**
     * Filled in the constructor in the same order as poi.getImages(), so a position in this list
     * is also the position of that image in the GeoObject.
     */
    private ArrayList<String> imageURLs = new ArrayList<String>();
    private String description = null;
    private Context context;
    private final GeoObject poi;
    private GridView grid;
    private GridViewAdapter gridAdapter;
    /**
     * Read only in detail mode, and it must be a valid index into the POI's images, or the
     * constructor's description lookup throws.
     */
    private final int detailImg;
    private ProgressDialog progressDialog;
    private ArrayList<Drawable> imgList;
    /**
     * The caller's list, shared across tasks: this task only appends to it, so a later detail view
     * of the same URL skips the download.
     */
    private final ArrayList<ImageHolder> bigImgList;

    public ImageLoaderThread(Context context, GeoObject poi, GridView grid,
                             GridViewAdapter gridAdapter, int detailImg, ArrayList<ImageHolder> bigImgList) {
        super();
        this.context = context;
        this.poi = poi;
        this.grid = grid;
        this.gridAdapter = gridAdapter;
        this.detailImg = detailImg;
        this.bigImgList = bigImgList;
        this.progressDialog = new ProgressDialog(context);
        this.imgList = new ArrayList<Drawable>();

        for (Image img : poi.getImages()) {
            this.imageURLs.add(img.getUrl());
        }

        // In detail mode the description is taken from the same image index, for example detailImg
        // 2 gives the third image's description.
        if (gridAdapter == null) {
            this.description = poi.getImages().get(detailImg).getDescription();
        }

    }

    @Override
    protected Boolean doInBackground(Context... params) {

        try {
            //load only single picture to show as detail
            if (gridAdapter == null) {

                //check first if we have the picture in the detailImgList
                Drawable img = null;

                // Checking whether we already have loaded the needed image before
                for (ImageHolder imageHolder : bigImgList) {
                    // The loop has no break, so if one URL was stored twice, the last matching
                    // holder wins.
                    if (imageHolder.getURL().equals(imageURLs.get(detailImg))) {
                        img = imageHolder.getImg();
                    }
                }

                if (img == null) {
                    // Reached only on a cache miss; the new image is stored with its URL so the
                    // lookup above finds it next time.
                    img = ActivityUtilities.getImageForGallery(context, imageURLs.get(detailImg), poi, Config.IMAGE_SIZE_FOR_GALLERY);
                    // Saving newly loaded image to the detailImgList
                    this.bigImgList.add(new ImageHolder(img, imageURLs.get(detailImg)));
                }

                imgList.add(img);

                //load the whole set of pictures
            } else {

                for (String url : imageURLs) {
                    Drawable img = ActivityUtilities.getImageForGallery(context, url, poi, Config.IMAGE_SIZE_FOR_GALLERY);
                    imgList.add(img);
                    // Called after each image so the grid grows while loading; onProgressUpdate
                    // ignores the message string and reads imgList instead.
                    publishProgress(context.getString(R.string.imageloader_thread_update));
                }
            }


            return true;


        } catch (MalformedURLException ex) {
            // On a malformed URL the task returns false, but imgList keeps the images loaded
            // before it, and onPostExecute shows them anyway because it does not read result.
            Log.d(ImageLoaderThread.TAG, String.valueOf(ex.getMessage()));
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        //start only when gallery
        if (this.gridAdapter != null) {
            //show pictures in gridview
            this.gridAdapter.setImageList(imgList);
            // Setting the adapter again makes the grid rebuild its cells from the updated image
            // list.
            grid.setAdapter(gridAdapter);
            grid.invalidate();
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        //show dialog
        if (imageURLs.size() != 0 && !progressDialog.isShowing()) {
            progressDialog.setMessage(
                    context.getString(R.string.image_loader_thread_loading));
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        //start only when gallery
        if (this.gridAdapter != null) {
            //show pictures in gridview
            this.gridAdapter.setImageList(imgList);
            grid.setAdapter(gridAdapter);
            grid.invalidate();
        } else {
            //show picture in dialog
            for (Drawable img : imgList) {
                DetailImageDialog imgDialog = new DetailImageDialog(context, img, description);
                imgDialog.show();
            }
        }

        // Closed only after the results are shown.
        progressDialog.dismiss();
    }


}
