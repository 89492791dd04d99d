// Stand-in for Google Play services' fused location API under its obfuscated name: b.a(client) is the last
// location, which a client that never connects does not have.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.k;

public final class g {
    public static final g b = new g();

    public Location a(k client) {
        return null;
    }
}
