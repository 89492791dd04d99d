/*
 * Base activity that wraps each visible period in an analytics session when settings allow it.
 */
package com.telvafen.mdm.ui;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.telvafen.mdm.network.AppSettings;

public class AnalyticsActivity extends Activity {

	private boolean analyticsEnabled = true;
	
	@Override
	protected void onStart() {
		super.onStart();
		// The flag is re-read on each start and kept, so onStop ends only a session this start
		// began.
		analyticsEnabled = AppSettings.instance.isAnalyticsEnabled(getApplicationContext());
	    if (analyticsEnabled) {
	    	FlurryAgent.onStartSession(this);
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    if (analyticsEnabled) {
	    	FlurryAgent.onEndSession(this);
	    }
	}
	
}
