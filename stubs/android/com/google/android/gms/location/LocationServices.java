// Stand-in for Google Play services' LocationServices: the API token the client builder takes and the fused
// location API.
package com.google.android.gms.location;

public final class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
