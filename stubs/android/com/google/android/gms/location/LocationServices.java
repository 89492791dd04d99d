// Stand-in for Google Play services' LocationServices: only the API token the client builder takes.
package com.google.android.gms.location;

public final class LocationServices {
    public static final Object API = new Object();
}
