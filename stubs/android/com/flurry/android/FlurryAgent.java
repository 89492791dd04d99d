// Stand-in for the Flurry analytics SDK (not served by any registry): sessions are not reported.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }
}
