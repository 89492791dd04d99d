// Stand-in for Google Play services: Play services is an app this host lacks, so it is never available
// (1 = SERVICE_MISSING) and location takes the agent's own LocationManager path.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return 1;
    }
}
