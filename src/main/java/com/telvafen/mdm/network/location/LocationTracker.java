package com.telvafen.mdm.network.location;

import android.content.Context;

/**
 * Requests location updates for a tracking mode (0 off, 1 when available, 2 GPS, 3 network, 4 GPS or
 * network) while it is active.
 */
public abstract class LocationTracker {
    protected boolean active;
    protected boolean tracking;

    public void setActive(Context c, boolean active) {
        this.active = active;
        if (!active) {
            stopUpdates(c);
        }
    }

    public abstract void startUpdates(Context c, int trackingMode);

    public abstract void stopUpdates(Context c);

    public final boolean isTracking() {
        return tracking;
    }
}
