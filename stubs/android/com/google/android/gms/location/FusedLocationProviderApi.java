// Stand-in for Google Play services' fused location API: getLastLocation(client) is the last location, which a
// client that never connects does not have.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    public Location getLastLocation(GoogleApiClient client) {
        return null;
    }
}
