/*
 * Drives the LocationHub singleton against ShadowLocationManager. Fixes are simulated, and the
 * main looper is idled so callbacks arrive. The number of registered update listeners shows
 * whether the hub is asking for updates. The tests cover how the last known fix is chosen between
 * GPS and network, when start registers and unregisters, the five-minute wait after no provider is
 * found, and map tracking's separate listener.
 */
package com.zenberix.scanditsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.zenberix.scanditsdk.internal.location.LocationHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The location hub under Robolectric's location service.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHubTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ShadowLocationManager mLocationManager;
    private LocationHub mHub;

    @Before
    public void setUp() {
        // Singletons are reset before the hub is fetched, so each test begins with fresh hub
        // state.
        ScanHost.resetSingletons();
        mHub = LocationHub.getInstance();
        mLocationManager = shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
        // Passive is switched off, leaving GPS and network as the enabled providers.
        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mLocationManager.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        // Apart by more than the 5 m and 5 ms that updates are asked for with.
        location.setLatitude(time / 1000.0);
        // Elapsed realtime is in nanoseconds, so 1000 ms becomes 1000000000 ns; with the latitude
        // above, fixes 1000 ms apart differ by 0.001 degree, about 111 m.
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    private void arrive(Location location) {
        mLocationManager.simulateLocation(location);
        // Delivery runs on the main looper, so it is idled before the test reads what arrived.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lastKnownLocationTakesTheNewerFixUnlessItIsWorseBy50Metres() {
        Location gps = fix(LocationManager.GPS_PROVIDER, 1000, 10);
        mLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);

        // The network fix is newer, but its 60 m accuracy is worse than GPS's 10 m by 50, so the
        // GPS instance itself is returned.
        mLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2000, 60));
        assertSame(gps, mHub.getLastKnownLocation(mContext));

        // At 55 m the gap is 45, under 50, so the newer network fix wins.
        Location network = fix(LocationManager.NETWORK_PROVIDER, 2000, 55);
        mLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);
        assertEquals(2000, mHub.getLastKnownLocation(mContext).getTime());

        // An older fix loses even with 1 m accuracy, so the GPS fix at 1000 comes back.
        mLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 500, 1));
        assertEquals(1000, mHub.getLastKnownLocation(mContext).getTime());
    }

    @Test
    public void startAsksForUpdatesUntilAFixBetterThan50Metres() {
        mHub.start(mContext);
        // One listener is registered even though both providers are enabled.
        assertEquals(1, mLocationManager.getLocationUpdateListeners().size());

        // An 80 m fix is held, so hasLocation is true, but the registration stays.
        arrive(fix(LocationManager.GPS_PROVIDER, 1000, 80));
        assertEquals(1, mLocationManager.getLocationUpdateListeners().size());
        assertTrue(mHub.hasLocation());

        // A 20 m fix is better than 50 m, so the hub unregisters.
        arrive(fix(LocationManager.GPS_PROVIDER, 2000, 20));
        assertEquals(0, mLocationManager.getLocationUpdateListeners().size());
    }

    @Test
    public void startAsksAgainAfterAStopAndFiveMinutesAfterFindingNoProvider() {
        // The hub reads Robolectric's clock (robolectric.properties instruments its package),
        // which starts near 0: moved past the first 5 minutes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        mHub.start(mContext);
        arrive(fix(LocationManager.GPS_PROVIDER, 1000, 80));
        // Stopping removes the listener even though no good fix has come yet.
        mHub.stop(false);
        assertEquals(0, mLocationManager.getLocationUpdateListeners().size());
        // Stopped before a good fix, with one held.
        mHub.start(mContext);
        assertEquals(1, mLocationManager.getLocationUpdateListeners().size());

        arrive(fix(LocationManager.GPS_PROVIDER, 2000, 20));
        // With the hub unregistered by the good fix, both providers go off and six minutes pass
        // before a start that finds no provider.
        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        mLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        mHub.start(mContext);
        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // No provider was found under 5 minutes ago.
        mHub.start(mContext);
        // Still nothing registered, although GPS is enabled again.
        assertEquals(0, mLocationManager.getLocationUpdateListeners().size());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        // Another six minutes takes the clock past the five-minute wait, so start registers again.
        mHub.start(mContext);
        assertEquals(1, mLocationManager.getLocationUpdateListeners().size());
    }

    @Test
    public void mapTrackingReachesItsListenerUntilStopped() {
        final List<Long> updates = new ArrayList<Long>();
        mHub.startMapTracking(mContext, location -> updates.add(location.getTime()));

        arrive(fix(LocationManager.GPS_PROVIDER, 1000, 10));
        // A fix better than 50 m stops the hub, not map tracking.
        arrive(fix(LocationManager.GPS_PROVIDER, 2000, 10));
        // Only updates before this stop reach the listener; the fix at 3000 is dropped.
        mHub.stopMapTracking(null);
        arrive(fix(LocationManager.GPS_PROVIDER, 3000, 10));

        assertEquals(Arrays.asList(1000L, 2000L), updates);
    }
}
