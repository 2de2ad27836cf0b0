/*
 * Loads one route's details and GPX track in the background and hands the result to the UI thread.
 * doInBackground takes the route id from a Route in params[0] and reads the details JSON from the
 * offline cache, else from the online cache, else by download. It builds the Route from that JSON,
 * then gets the GPX text the same way and parses it with a SAX handler that fills the route's
 * track points and way points. After parsing it densifies the track, places the way points and
 * fills a missing length. onPostExecute stores the route, makes it current and broadcasts it, or
 * shows a dialog when nothing was loaded.
 */
package de.belsanex.g4b.threads;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import de.belsanex.g4b.R;
import de.belsanex.g4b.config.Config;
import de.belsanex.g4b.exceptions.ExceptionSimple;
import de.belsanex.g4b.exceptions.NotInitializedException;
import de.belsanex.g4b.pojo.CurrentRoute;
import de.belsanex.g4b.pojo.Route;
import de.belsanex.g4b.pojo.TrackPoint;
import de.belsanex.g4b.pojo.WayPoint;
import de.belsanex.g4b.util.ActivityUtilities;
import de.belsanex.g4b.util.JSONProcessor;
import de.belsanex.g4b.util.OfflineCache;
import de.belsanex.g4b.util.OnlineCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * With the route details, the actual GPX track will be loaded.
 *
 */
public class RouteManagerThreadWithDetails extends HTTPManagerThread {

    String TAG = RouteManagerThreadWithDetails.class.getSimpleName();


    /**
     * act is the activity used through the inherited activity and dialog fields; showProgress
     * later decides whether onPostExecute dismisses the dialog.
     */
    public RouteManagerThreadWithDetails(Activity act, String progress, boolean showProgress) {
        super(act, progress, showProgress);
    }

    @Override
    protected ArrayList<Object> doInBackground(Object... params) {
        // Holds the loaded Route only when loading succeeds; an empty list tells onPostExecute to
        // show the no-routes dialog.
        ArrayList<Object> objectsButRoutes = new ArrayList<Object>();

        // Both caches are initialized on each run before getInstance is used below; the
        // NotInitializedException catches handle a cache that is still not ready.
        OnlineCache.initialize(activity);
        OfflineCache.initialize(activity);

        try {
            // Any other first argument skips all loading and returns the empty list.
            if (params[0] instanceof Route) {
                final String routeId = ((Route) params[0]).getUid();

                boolean isRouteOffineCached = false;
                // A failing offline check is only logged; the flag stays false, so the online
                // cache or a download is used instead.
                try {
                    isRouteOffineCached = OfflineCache.getInstance().isRouteDownloaded(routeId);
                } catch (Exception e) {
                    Log.i(TAG, "Offline cache not accessible: " + e.getMessage());
                }


                // check if route details are in offline cache
                // if true, then we take it from there
                // else we check the cache
                // if necessary, we download them
                String routeDetails;
                if (isRouteOffineCached) {
                    Log.d(TAG, "route " + routeId + " is in offline cache");
                    routeDetails = OfflineCache.getInstance().getRoute(routeId);
                } else {
                    routeDetails = OnlineCache.getInstance().getRoute(routeId);
                    // null means the route is not in the online cache; saveAndReturnRouteDetails
                    // writes the download there, so the next run finds it.
                    if (routeDetails == null) {
                        String routeDetailUrl = Config.BASEURL_FOR_ROUTE + routeId;
                        InputStream instream = ActivityUtilities.retrieveInputStream(routeDetailUrl);
                        routeDetails = OnlineCache.getInstance().saveAndReturnRouteDetails(instream, routeId);
                    }
                }

                if (routeDetails != null) {
                    // Malformed JSON throws JSONException, which the outer catch logs, so the list
                    // stays empty.
                    JSONObject jsonObject = new JSONObject(routeDetails);

                    // create the route
                    final Route route = JSONProcessor.createRouteForList(jsonObject);
                    // add the details
                    JSONProcessor.createRouteWithDetails(jsonObject, route);

                    // Added before the GPX is parsed; the handler and the steps below fill this
                    // same object, and the list is returned only after them.
                    objectsButRoutes.add(route);

                    // now start with GPX parser
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // the handler matches localName, which only a namespace-aware parser fills
                    spf.setNamespaceAware(true);
                    SAXParser sp = null;
                    XMLReader xr = null;
                    try {
                        sp = spf.newSAXParser();
                        xr = sp.getXMLReader();
                    } catch (ParserConfigurationException e) {
                        Log.i(TAG, "Cannot parse gpx track due to: ", e);
                    } catch (SAXException e) {
                        Log.i(TAG, "Cannot parse gpx track due to: ", e);
                    }

                    // external entities are never resolved
                    xr.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            // Each entity reference reads as an empty document, so parsing opens
                            // no DTD or other external resource.
                            return new InputSource(new StringReader(""));
                        }
                    });

                    xr.setContentHandler(new DefaultHandler() {

                        // These flags mark the element the parser is inside; name, desc and cmt
                        // count only inside a wpt, so names of the track or metadata are ignored.
                        boolean inWayPoint = false;
                        boolean inName = false;
                        boolean inCmt = false;
                        boolean inDesc = false;
                        // The cmt text so far; the parser may hand a text over in several pieces.
                        String cmtText = "";
                        // The point being built between a trkpt start tag and its end tag.
                        TrackPoint currentPoint = null;
                        WayPoint currentWayPoint = null;

                        @Override
                        public void startElement(String uri, String localName,
                                                 String name, Attributes atts) throws SAXException {
                            if (localName.equals("trkpt")) {
                                currentPoint = new TrackPoint();
                                // lat and lon are passed on as the attribute strings; a missing
                                // attribute gives null.
                                String lat = atts.getValue("lat");
                                String lon = atts.getValue("lon");
                                currentPoint.setPoint(lat, lon);
                            } else if (localName.compareTo("wpt") == 0) {
                                currentWayPoint = new WayPoint();
                                String lat = atts.getValue("lat");
                                String lon = atts.getValue("lon");
                                currentWayPoint.setGeoPoint(lat, lon);
                                inWayPoint = true;
                            } else if (localName.compareTo("name") == 0) {
                                if (inWayPoint) {
                                    inName = true;
                                }
                            } else if (localName.compareTo("desc") == 0) {
                                if (inWayPoint) {
                                    inDesc = true;
                                }
                            } else if (localName.compareTo("cmt") == 0) {
                                if (inWayPoint) {
                                    inCmt = true;
                                    // Cleared at each cmt start so one way point's id text does
                                    // not run into the next.
                                    cmtText = "";
                                }
                            }
                        }

                        @Override
                        public void endElement(String uri, String localName, String name) throws SAXException {

                            if (localName.equals("trkpt")) {
                                // Points are added at their end tag in document order, so the list
                                // keeps the file's sequence.
                                route.getTrackPoints().add(currentPoint);
                                currentPoint = null;
                            } else if (localName.equals("name")) {
                                inName = false;
                            } else if (localName.equals("desc")) {
                                inDesc = false;
                            } else if (localName.equals("cmt")) {
                                inCmt = false;
                            } else if (localName.equals("wpt")) {
                                // A way point is added at its end tag, after its name, desc and
                                // cmt text has been collected.
                                route.getWayPoints().add(currentWayPoint);
                                inWayPoint = false;
                                currentWayPoint = null;
                            }
                        }

                        @Override
                        public void characters(char ch[], int start, int length) throws SAXException {
                            String text = new String(ch, start, length);

                            if (inWayPoint) {
                                // A piece is appended to the pieces before it.
                                if (inName) {
                                    // For name text handed over as "Ma" and then "rkt", the name
                                    // becomes "Markt".
                                    currentWayPoint.setName(currentWayPoint.getName() == null ? text : currentWayPoint.getName() + text);
                                } else if (inDesc) {
                                    // desc text is stored as the way point's command.
                                    currentWayPoint.setCommand(currentWayPoint.getCommand() == null ? text : currentWayPoint.getCommand() + text);
                                } else if (inCmt) {
                                    // the cmt tag of a way point holds the POI id, -1 if undefined or unparsable; each
                                    // piece parses the whole text so far, so the last one decides
                                    cmtText = cmtText + text;
                                    // Text "12" arriving as "1" and "2" sets 1 and then 12;
                                    // "undefined" or "abc" sets -1.
                                    if (cmtText.equalsIgnoreCase("undefined")) {
                                        currentWayPoint.setPoi_id(-1);
                                    } else {
                                        try {
                                            int parsedUID = Integer.parseInt(cmtText);
                                            currentWayPoint.setPoi_id(parsedUID);
                                        } catch (NumberFormatException e) {
                                            Log.d(TAG, "Could not parse POI-ID " + cmtText);
                                            currentWayPoint.setPoi_id(-1);
                                        }
                                    }
                                }
                            }
                        }
                    });
                    try {
                        String gpxTrack;
                        // The GPX source mirrors the details: offline cache for a downloaded
                        // route, else online cache, else a download saved into the online cache.
                        if (OfflineCache.isInitialized() && OfflineCache.getInstance().isRouteDownloaded(routeId)) {
                            gpxTrack = OfflineCache.getInstance().getGPXTrack(route.getUid());
                        } else {
                            gpxTrack = OnlineCache.getInstance().getGPXTrack(route.getUid());
                        }
                        if (gpxTrack == null) {
                            final InputStream instream = ActivityUtilities.retrieveInputStream(route.getGPXUrl());
                            Log.d(TAG, "download gpx track");
                            gpxTrack = OnlineCache.getInstance().saveAndReturnGPXTrack(instream, route.getUid());
                        }
                        Log.d(TAG, "new StringReader");
                        final StringReader stringReader = new StringReader(gpxTrack);
                        Log.d(TAG, "download gpx track");
                        // Parsing calls the handler synchronously; when it returns, route holds
                        // every parsed point. A parse error midway keeps the points read so far
                        // and is only logged.
                        xr.parse(new InputSource(stringReader));
                        stringReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot read content: ", e);
                    } catch (SAXException e) {
                        Log.e(TAG, "Cannot parse content: ", e);
                    } catch (NotInitializedException e) {
                        Log.e(TAG, "Cannot access cache: ", e);
                    }

                    Log.d(TAG, "calculateBBoxFromTrackpointsAndPOIs");
                    // Computed before interpolation; interpolated points lie between two existing
                    // ones, so they could not widen the box.
                    route.calculateBBoxFromTrackpointsAndPOIs();

                    // segments between two trackpoints longer than 30 meters are
                    // divided by adding interpolated trackpoints
                    Log.d(TAG, "Add missing trackpoints");
                    ArrayList<TrackPoint> trackPoints = route.getTrackPoints();
                    for (int i = 1; i < trackPoints.size(); i++) {
                        TrackPoint trackPointA = trackPoints.get(i-1);
                        TrackPoint trackPointB = trackPoints.get(i);

                        // Distance in metres between neighbouring points, as osmdroid's GeoPoint
                        // computes it.
                        int distance = trackPointA.getPoint().distanceTo(trackPointB.getPoint());
                        if (distance > Config.MAX_DISTANCE_OF_TRACKPOINTS) {
                            // With a limit of 30 and a distance of 75, 75 / 30 = 2.5 rounds up to
                            // 3 pieces, so two points are inserted at one and two thirds of the
                            // way.
                            int numberOfPieces = (int) Math.ceil(distance / (double) Config.MAX_DISTANCE_OF_TRACKPOINTS);
                            // Deltas are in microdegrees and cut down by integer division, so the
                            // last piece up to B takes the remainder.
                            int deltaLatPerPiece = (trackPointB.getPoint().getLatitudeE6() - trackPointA.getPoint().getLatitudeE6()) / numberOfPieces;
                            int deltaLonPerPiece = (trackPointB.getPoint().getLongitudeE6() - trackPointA.getPoint().getLongitudeE6()) / numberOfPieces;

                            for (int j = 1; j < numberOfPieces; j++) {
                                TrackPoint interpolatedTrackPoint = new TrackPoint();
                                interpolatedTrackPoint.setPoint(new GeoPoint(trackPointA.getPoint().getLatitudeE6() + j * deltaLatPerPiece,
                                        trackPointA.getPoint().getLongitudeE6() + j * deltaLonPerPiece));
                                // Inserting at i pushes B to i+1 and the post-increment moves i
                                // onto B again; after the inner loop i indexes B, so the outer i++
                                // next pairs B with the following point and inserted points are
                                // never examined again.
                                trackPoints.add(i++, interpolatedTrackPoint);
                            }
                        }
                    }

                    Log.d(TAG, "calculatePositionsOfWayPoints");
                    // Runs only when there are way points, and after densifying, so positions
                    // refer to the final track point list.
                    if (!route.getWayPoints().isEmpty()) route.calculatePositionsOfWayPoints();

                    // A length from the route JSON is kept. Only a missing one is replaced by the
                    // measured track length, converted from metres to km like the JSON value.
                    if (route.getLength() == null) {
                        route.setLength(Double.toString(route.getRealTrackLength() / 1000));
                    }

                    Log.i(TAG, "Loading GPX track finished");
                } else {
                    Log.d(TAG, "Could not load route details");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse content: ", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read content: ", e);
        } catch (NotInitializedException e) {
            Log.e(TAG, "Cannot access cache: ", e);
        }

        return objectsButRoutes;
    }


    @Override
    protected void onPostExecute(Object objects) {
        // The list from doInBackground; only Route entries are acted on, any others are skipped.
        ArrayList<Object> objectsAsArr = (ArrayList<Object>) objects;
        if (objectsAsArr.size() > 0) {
            for (Object object : objectsAsArr) {
                if (object instanceof Route) {
                    Route route = (Route) object;
                    // Each route is saved to preferences, made current and sent as a sticky
                    // broadcast, so receivers registered later still get the last route.
                    ActivityUtilities.storeRouteInPrefs(activity, route);

                    CurrentRoute.setInstance(route);

                    // broadcasting new route
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("de.belsanex.g4b.new_route");
                    broadcastIntent.putExtra("route", route);
                    activity.sendStickyBroadcast(broadcastIntent);
                }
            }
        } else {
            // No route loaded, through a wrong argument or failed loading, gives an error dialog
            // instead.
            new ExceptionSimple(activity,
                    activity.getString(R.string.listRouten_no_routes_title),
                    activity.getString(R.string.listRouten_no_routes),
                    activity.getString(R.string.dialog_ok), true);
        }

        // The dialog exists only when progress was requested, so it is dismissed only then.
        if (showProgress) {
            dialog.dismiss();
        }
    }

    @Override protected void onCancelled() {
        super.onCancelled();
        // A cancelled AsyncTask skips onPostExecute, so the dialog is dismissed here; the null
        // check covers runs without a progress dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public String toString() {
        return "RouteDetailThread";
    }
}
