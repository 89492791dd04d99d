package com.telvafen.mdm.network.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.receivers.LocationIntentService;

/** Tracks with the platform's GPS and network providers; updates go to LocationIntentService. */
public final class LocationManagerProvider extends LocationTracker {
    private final Intent networkIntent;
    private final Intent gpsIntent;

    public LocationManagerProvider(Intent networkIntent, Intent gpsIntent) {
        this.networkIntent = networkIntent;
        this.gpsIntent = gpsIntent;
    }

    public static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static PendingIntent updates(Context c, Intent intent) {
        return PendingIntent.getService(c, 0, new Intent(intent).setClass(c, LocationIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void startUpdates(Context c, int trackingMode) {
        if (!active || trackingMode == 0) {
            return;
        }
        LocationManager manager = getLocationManager(c);
        try {
            if (trackingMode != 3 && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0f, updates(c, gpsIntent));
                tracking = true;
            }
            if (trackingMode != 2 && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 0f, updates(c, networkIntent));
                tracking = true;
            }
        } catch (RuntimeException e) {
            ProtocolLog.logError("Location updates refused: " + e.getMessage());
        }
    }

    @Override
    public void stopUpdates(Context c) {
        LocationManager manager = getLocationManager(c);
        manager.removeUpdates(updates(c, gpsIntent));
        manager.removeUpdates(updates(c, networkIntent));
        tracking = false;
    }
}
