package com.telvafen.mdm.receivers;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.telvafen.mdm.status.AgentState;

/** Receives the location updates that the trackers request (com.telvafen.mdm.LOCATION_UPDATE_*). */
public class LocationIntentService extends IntentService {

    public LocationIntentService() {
        super("LocationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Location location = intent == null ? null : (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location != null) {
            handleLocation(location);
        }
    }

    /** The device's location for the next client info. */
    public static void handleLocation(Location location) {
        synchronized (AgentState.instance.statusData.location) {
            AgentState.instance.statusData.location.setValue(location);
        }
    }

    /** The code the server knows a provider by: 1 GPS, 2 network, 3 fused; 0 is not sent. */
    public static int getProviderCode(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            return 1;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            return 2;
        } else if ("fused".equals(provider)) {
            return 3;
        }
        return 0;
    }
}
