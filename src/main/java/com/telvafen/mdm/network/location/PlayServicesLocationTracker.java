/*
 * Supplies a location tracker that, on each start, reads one last-known location from a connected
 * Play services client and passes it to LocationIntentService.handleLocation, which stores it in
 * the agent's status data. Stopping only clears the tracking flag, because the shown code
 * registers no updates.
 */
package com.telvafen.mdm.network.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.telvafen.mdm.receivers.LocationIntentService;

/** Tracks through a connected Play services client: its last location is taken on each start. */
public final class PlayServicesLocationTracker extends LocationTracker {
    private final GoogleApiClient client;

    public PlayServicesLocationTracker(GoogleApiClient client, Intent updateIntent) {
        this.client = client;
    }

    @Override
    public void startUpdates(Context c, int trackingMode) {
        // Nothing happens, and tracking stays as it was, when the tracker is inactive, the mode is
        // 0 (off) or the client is not connected yet. A later start after connecting reads the
        // location.
        if (!active || trackingMode == 0 || !client.isConnected()) {
            return;
        }
        Location location = LocationServices.FusedLocationApi.getLastLocation(client);
        if (location != null) {
            LocationIntentService.handleLocation(location);
        }
        tracking = true;
    }

    @Override
    public void stopUpdates(Context c) {
        tracking = false;
    }
}
