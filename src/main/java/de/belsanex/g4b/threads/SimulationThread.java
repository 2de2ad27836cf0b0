/*
 * Replays the current route as a simulated location feed: doInBackground walks its track points,
 * sleeping 1.5 s before each, and publishes each one as a Location. onProgressUpdate passes that
 * Location to the nearest-POI listener on the UI thread. isRunning gates delivery; onPreExecute
 * sets it, and onPostExecute, onCancelled or setRunning(false) clear it.
 */
package de.belsanex.g4b.threads;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import de.belsanex.g4b.listener.NearestPoiLocationListener;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.TrackPoint;
import de.belsanex.g4b.util.Utilities;

import java.util.ArrayList;

public class SimulationThread extends AsyncTask<String, Location, String> {

    private final String TAG = SimulationThread.class.getSimpleName();
    private final NearestPoiLocationListener nearestPOILocationListener;
    /**
     * Clearing this stops deliveries to the listener but does not end the background loop.
     */
    private boolean isRunning;

    /**
     * Milliseconds before each step, so a track of 100 points takes at least 150 s to replay.
     */
    private static final int SLEEPTIME_FOR_NEXT_SIMULATION_STEP = 1500;

    public SimulationThread(NearestPoiLocationListener nearestPoiLocationListener) {
        this.nearestPOILocationListener = nearestPoiLocationListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isRunning = true;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The current route must already be set before the task starts.
            ArrayList<TrackPoint> trackPoints = CurrentRoute.getRoute().getTrackPoints();
            for (TrackPoint trackPoint: trackPoints) {
                Log.d(TAG, "Simulate Step");
                simulateStep(trackPoint);
            }
        } catch (InterruptedException e) {
            Log.d(TAG, "Simulation has been thread interrupted");
        }
        return "";
    }

    private void simulateStep(TrackPoint trackPoint) throws InterruptedException {
        Thread.sleep(SLEEPTIME_FOR_NEXT_SIMULATION_STEP);
        Location fromTrackPoint = Utilities.trackPointToLocation(trackPoint);
        publishProgress(fromTrackPoint);
    }

    @Override
    protected void onProgressUpdate(Location... values) {
        Log.d(TAG, "new progress update");
        Log.d(TAG, "running: " + isRunning);
        if (isRunning) {
            nearestPOILocationListener.onLocationChanged(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        isRunning = false;
    }

    @Override
    protected void onCancelled() {
        Log.i(TAG, "Thread for Simulation has been cancelled");
        isRunning = false;
        super.onCancelled();
    }

    @Override
    public String toString() {
        return "SimulationThread";
    }

    public void setRunning(boolean running) {
        isRunning = running;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
