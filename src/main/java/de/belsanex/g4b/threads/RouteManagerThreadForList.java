package de.belsanex.g4b.threads;

import android.app.Activity;
import android.util.Log;

import de.belsanex.g4b.ListRoutenActivity;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.exceptions.NotInitializedException;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.pojo.User;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.util.JSONProcessor;
import de.belsanex.g4b.util.OfflineCache;
import de.belsanex.g4b.util.OnlineCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes are passed one at a time through publishProgress to ListRoutenActivity. The returned list
 * is always empty.
 */
public class RouteManagerThreadForList extends HTTPManagerThread {

    User user = null;
    String TAG = RouteManagerThreadForList.class.getSimpleName();

    // request for routes
    public RouteManagerThreadForList(Activity activity, String msg,
                                     boolean showProgress) {
        super(activity, msg, showProgress);
    }

    @Override
    protected ArrayList<Object> doInBackground(Object... object) {
        // Try the online cache first, then the offline cache
        String jsonRouteList = null;

        ArrayList<Object> objectsButRoutes = new ArrayList<Object>();
        try {

            //check if cache is up; the offline one too, for the rows' blue icon of downloaded routes
            OnlineCache.initialize(activity);
            OfflineCache.initialize(activity);

            // check online cache
            jsonRouteList = OnlineCache.getInstance().getRouteList();

            // route list is not in cache
            // get it from server
            if (jsonRouteList == null) {

                InputStream instream = ActivityUtilities.retrieveInputStream(Config.ROUTESERVICELONG);
                // The downloaded list is stored in the online cache for later calls.
                jsonRouteList = OnlineCache.getInstance()
                        .saveAndReturnRouteList(instream);
            }

            if (jsonRouteList != null) {

                // create JSON Array from String
                JSONArray jsonRouteArray = new JSONArray(jsonRouteList);

                processRoutesForList(jsonRouteArray);

            } else {
                Log.w(TAG, "Online Routelist is null");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse content: ", e);
        } catch (ClientProtocolException e) {
            Log.e(TAG, "cannot get content: ", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read content: ", e);
        } catch (NotInitializedException e) {
            Log.e(TAG, "Cannot access cache: ", e);
        }
        // The offline cache is tried only when no JSON text came from the online path. If online
        // text fails to parse, there is no fallback, and routes published before the error remain.
        if (jsonRouteList == null) {
            try {
                //check if cache is up
                OfflineCache.initialize(activity);

                //we got a cache service
                if (OfflineCache.isInitialized() && OfflineCache.isRoutelistAvailable()) {
                    // get route list from cache
                    jsonRouteList = OfflineCache.getInstance().getRouteList();

                    if (jsonRouteList != null) {

                        // create JSON Array from String
                        JSONArray jsonRouteArray = new JSONArray(jsonRouteList);

                        processRoutesForList(jsonRouteArray);

                    } else {
                        Log.e(TAG, "Online Routelist is null");
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Offline Cache error: ", ex);
            }
        }

        return objectsButRoutes;
    }

    // hands the route to the route list activity, if that is the caller
    protected void addRoute(Route route) {
        // For any other calling activity the route is dropped.
        if (activity instanceof ListRoutenActivity) {
            ListRoutenActivity lr = (ListRoutenActivity) activity;
            lr.addRoute(route);
        }
    }

    @Override
    protected void onPostExecute(Object objects) {
        if (showProgress) {
            dialog.dismiss();
        }
    }

    public void processRoutesForList(JSONArray jsonRouteArray)
            throws JSONException {
        for (int i = 0; i < jsonRouteArray.length(); i++) {
            JSONObject jsonRouteObject = jsonRouteArray.getJSONObject(i);
            // route "light" that will be used in the results list
            Route routeForList = JSONProcessor
                    .createRouteForList(jsonRouteObject);
            // Built on the background thread and handed to onProgressUpdate on the UI thread, one
            // route per update.
            publishProgress(routeForList);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Every published value must be a Route, or this cast throws.
        Route route = (Route) values[0];
        addRoute(route);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
