/*
 * Keeps one shared device location and two separate reasons to receive updates. The first is a
 * short acquisition run that start begins and that ends through stop after an accurate fix, a 30
 * second timeout or a direct call. The second is open-ended map tracking, which also forwards each
 * fix to registered listeners. Both register this object with the LocationManager for the best
 * enabled fine-accuracy provider, and the mIsActive and mIsActiveForMap flags decide which stop
 * call actually removes updates. getLastKnownLocation queries providers directly and leaves this
 * state alone.
 */
package com.zenberix.scanditsdk.internal.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class LocationHub implements LocationListener {

    /**
     * mUpdateStart is 0 while no acquisition run is in progress, otherwise the run's start time in
     * milliseconds; mLastUpdate is when the last run ended, used by the five-minute keepalive in
     * start.
     */
    private long mUpdateStart = 0;
    private long mLastUpdate = 0;
    private Location mLocation;
    /**
     * In metres: a fix reporting less than this ends a run, and getLastKnownLocation treats
     * accuracy gaps smaller than this as equal.
     */
    private static final int DESIRED_ACCURACY = 50;
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static LocationHub sInstance = null;

    private LocationManager mLocationManager;
    private boolean mIsActive = false;
    private boolean mIsActiveForMap = false; // the location hub can also be started just for map listeners; kept separate from mIsActive so that stop() does not end map tracking
    private final ArrayList<LocationHubListener> mListeners = new ArrayList<LocationHubListener>();

    private LocationHub() {
    }

    /**
     * Starts a run when no location is held, or when the last run ended more than five minutes ago
     * and none is in progress. Example: mLastUpdate = now - 400000 and mUpdateStart = 0 starts a
     * run; mLastUpdate = now - 100000 with a location held returns at once.
     */
    public void start(final Context context) {
        long now = System.currentTimeMillis();
        // default keepalive: 300000 = 5min
        if ((mLastUpdate < now - 300000 && mUpdateStart == 0)
                || mLocation == null) {
            // no update started so far -> start it. Otherwise -> continue
            // current update request.
            mUpdateStart = now;

            mLocationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);


            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String provider = mLocationManager.getBestProvider(criteria, true);

            // if there is a provider, we set the state to active
            if (provider != null) {
                mIsActive = true;
                if (mLocation==null) {
                    // The provider's cached fix seeds the location only when nothing is held, so
                    // hasLocation can turn true before the first update arrives.
                    mLocation = mLocationManager.getLastKnownLocation(provider);
                }
                // Asks for updates at least 5 ms and 5 m apart; onLocationChanged decides when the
                // run ends.
                mLocationManager.requestLocationUpdates(provider, 5, 5, this);
            } else {
                // give up for 5 minutes
                mLastUpdate = now;
                mUpdateStart = 0;
            }
        }
    }

    /**
     * Does nothing while map tracking runs, so ending a run cannot cut off map updates;
     * makeLocationInvalid also drops the held location so the next start seeds it again.
     */
    public void stop(boolean makeLocationInvalid) {
        if (mIsActive && !mIsActiveForMap) {
            mIsActive = false;
            mUpdateStart = 0;
            mLocationManager.removeUpdates(this);
            if (makeLocationInvalid) {
                mLocation = null;
            }
        }
    }

    /**
     * Sends location updates to the listener, from the best enabled fine provider, until
     * stopMapTracking; stop() leaves them running.
     */
    public void startMapTracking(Context context, LocationHubListener listener) {
        mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = mLocationManager.getBestProvider(criteria, true);

        if (provider != null) {
            // The listener is added only when a provider was found, so without an enabled fine
            // provider it gets no callbacks.
            mListeners.add(listener);
            mIsActiveForMap = true;
            mLocationManager.requestLocationUpdates(provider, 5, 5, this);
        }
    }

    public void stopMapTracking(LocationHubListener listener) {
        // as long as the location hub is active, the inactive call from the map is ignored.
        if (mIsActiveForMap && !mIsActive) {
            mIsActiveForMap = false;
            mListeners.remove(listener);
            mLocationManager.removeUpdates(this);
        }
    }

    public static LocationHub getInstance() {
        if (sInstance ==null) {
            sInstance = new LocationHub();
        }

        return sInstance;
    }

    public boolean hasLocation() {
        return mLocation != null;
    }

    /**
     * Chooses among the cached fixes of all enabled providers without requesting new ones; a fix
     * replaces the current choice only if it is at least as recent and not clearly less accurate.
     */
    public Location getLastKnownLocation(Context context) {
        // Create a location manager if none exists yet.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
        }

        Location loc = null;

        // Not used at the moment.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // Default: Simply use the last known location from any provider
        List<String> matchingProviders = mLocationManager.getProviders(true);
        for (String provider : matchingProviders) {
            Location newLoc = mLocationManager.getLastKnownLocation(provider);

            if (loc == null)
                loc = newLoc;
            else if (newLoc != null) {
                // Example with accuracy radii: current 100, newer 30 gives 70, which is kept and
                // the newer fix wins; current 40, newer 20 gives 20, below 50, so it becomes 0 and
                // the newer fix wins; current 20, newer 120 gives -100 and the current fix stays.
                if (newLoc.getTime() - loc.getTime() >= 0) {
                    float accuracyDifference = 0;
                    // If either fix lacks an accuracy, the difference stays 0 and the newer fix
                    // wins.
                    if (loc.hasAccuracy() && newLoc.hasAccuracy()) {
                        accuracyDifference = loc.getAccuracy()
                                - newLoc.getAccuracy();
                        if (Math.abs(accuracyDifference) < DESIRED_ACCURACY) {
                            accuracyDifference = 0;
                        }
                    }

                    if (accuracyDifference >= 0) {
                        loc = newLoc;
                    }
                }
            }
        }
        return loc;
    }

    public boolean isLocationPermissionGranted(Context context) {
        PackageManager pm = context.getPackageManager();
        int hasPermCoarse = pm.checkPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                context.getPackageName());
        int hasPermFine = pm.checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION,
                context.getPackageName());

        // True when either coarse or fine location permission is granted to this package.
        return (hasPermCoarse == PackageManager.PERMISSION_GRANTED
                || hasPermFine == PackageManager.PERMISSION_GRANTED);
    }


    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        // Fixes that arrive after both flags were cleared are not stored or forwarded.
        if(mIsActive || mIsActiveForMap){
            mLocation = location;
            notifyListeners();
        }

        // default update timeout: 30000 = 30s
        if ((location.hasAccuracy() && location.getAccuracy() < DESIRED_ACCURACY)
                || (now - mUpdateStart > 30000)) {
            mLastUpdate = now;
            mUpdateStart = 0;
            stop(false);
        }


    }

    /**
     * Sends the stored fix to each listener added by startMapTracking.
     */
    private void notifyListeners(){
        for(LocationHubListener listener : mListeners){
            listener.onLocationUpdate(mLocation);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
