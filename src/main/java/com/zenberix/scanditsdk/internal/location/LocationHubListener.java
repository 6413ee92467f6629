package com.zenberix.scanditsdk.internal.location;

import android.location.Location;

/**
 * Gets the location updates of LocationHub while map tracking runs.
 */
public interface LocationHubListener {

    /**
     * Called with each new location.
     */
    void onLocationUpdate(Location location);
}
