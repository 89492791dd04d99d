package com.telvafen.mdm.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;
import com.telvafen.mdm.R;
import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.network.AppSettings;

/**
 * A tabbed UI to manage different sets of applications. Currently the UI has tabs for
 * install pending, uninstall pending and ignored apps. In this way the 
 * sets of apps will be more manageable
 * 
 * The UIAppManager class is based on a TabActivity.
 * It launches UIInstallList in a different mode for each list.
 *
 */
public class UIAppManager extends TabActivity {

	private TabHost tabHost;
	
	/**
	 * Index of lastly selected tab.
	 * 
	 * Used to preserve the correct tab when Android restarts the activity.
	 */
	private int selectedTab;

	/**
	 * If we should request the agent to refresh its app list when leaving the activity.
	 */
	boolean refreshRequested;
	
	/**
	 * Broadcast receiver to listen for refresh requests coming from
	 * within the program (e.g. when an app was installed/removed
	 * or an useful action is done by the user).
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, Intent intent) {

			refreshTabs();
			
			// Store whether we should request a download when leaving
			final int action = intent.getIntExtra("action", 0);
			if (action == 3) {
				refreshRequested = true;
			}	
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.activity_title) + " - " + getString(R.string.title_apps));
		setContentView(R.layout.uiappmanager);
		
		tabHost = getTabHost();
	       
		// Setup tabs
		addTabs();

		if (savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt("SelectedTab", -1);
		} else {
			selectedTab = -1;
		}

		// Set initial selected tab
		selectInitialTab();
	}
	
	private void addTabs() {
		
		// Install applications tab
		Intent intent = new Intent().setClass(this, UIInstallList.class);
		intent.putExtra("mode", 0);
		TabHost.TabSpec tabPendingInstall = tabHost.newTabSpec("install").setIndicator(
       				getString(R.string.tab_lbl_install_pending) + " (" + countInstallPending() + ")", getResources().getDrawable(R.drawable.ic_tab_install)).setContent(intent);
		tabHost.addTab(tabPendingInstall);
		
		// Uninstall applications tab
		intent = new Intent().setClass(this, UIInstallList.class);
		intent.putExtra("mode", 1);
		TabHost.TabSpec tabPendingUninstall = tabHost.newTabSpec("uninstall").setIndicator(
       				getString(R.string.tab_lbl_uninstall_pending) + " (" + countUninstallPending() + ")", getResources().getDrawable(R.drawable.ic_tab_uninstall)).setContent(intent);
		tabHost.addTab(tabPendingUninstall);

		// Ignored applications list tab
		intent = new Intent().setClass(this, UIInstallList.class);
		intent.putExtra("mode", 2);
		TabHost.TabSpec tabIgnored = tabHost.newTabSpec("ignored").setIndicator(
       				getString(R.string.tab_lbl_ignored) + " (" + countThrownAway() + ")", getResources().getDrawable(R.drawable.ic_tab_ignored)).setContent(intent);
		tabHost.addTab(tabIgnored);

	}

	/**
	 * Select the initially active tab in a prioritized manner.
	 * 
	 * I.e. if there are no apps to download, there is no reason
	 * to select that tab.
	 */
	private void selectInitialTab() {
		if (selectedTab != -1) {
			tabHost.setCurrentTab(selectedTab);
		} else if (countInstallPending() > 0) { // Are there apps to install?
			tabHost.setCurrentTab(0);
		} else {
			
			if (countUninstallPending() > 0) { // Nothing to download. Then to uninstall?
				tabHost.setCurrentTab(1);
			} else {
				tabHost.setCurrentTab(2); // Nothing to uninstall either, the user must have thrown away all pending items...
			}
		}
	}
	
	private int countUninstallPending() {
		final MdmDatabase db = new MdmDatabase(this);
		db.open();
		int count = MdmDatabase.countApplicationsInState(2);
		MdmDatabase.init();
		
		return count;
	}
	
	private int countInstallPending() {
		final MdmDatabase db = new MdmDatabase(this);
		db.open();
		int count = MdmDatabase.countApplicationsInState(1);
		count += MdmDatabase.countApplicationsInState(8);
		MdmDatabase.init();
		
		return count;
	}
	
	private int countThrownAway() {
		int count = 0;
		
		final MdmDatabase db = new MdmDatabase(this);
		db.open();
		count += MdmDatabase.countApplicationsInState(6);
		count += MdmDatabase.countApplicationsInState(7);
		MdmDatabase.init();

		return count;
	}

	/**
	 * Update the overview lists if there's a change.
	 * 
	 * Example of such a change is that the user has confirmed or
	 * cancelled one pending change.
	 */
	final void refreshTabs() {

		// Get back to first tab to avoid possible empty tabs
		tabHost.setCurrentTab(0);
		tabHost.clearAllTabs();
		addTabs();
		selectInitialTab();
	}	
	
	@Override
	protected void onResume() {
		refreshRequested = false;
		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.telvafen.mdm.APP_CHANGE");
		registerReceiver(refreshReceiver, intentFilter);
		
		super.onResume();
		
		// Rebuild the tabs so the counts are current.
		refreshTabs();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(refreshReceiver);
		
		super.onPause();
		
		if (refreshRequested) {
			// Request a download from the agent about possible app list changes.
			final Intent intent = new Intent();
			intent.setAction("com.telvafen.mdm.APP_CHANGE");
			intent.putExtra("action", 5);
			sendBroadcast(intent);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("SelectedTab", tabHost.getCurrentTab());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    if (AppSettings.instance.isAnalyticsEnabled(getApplicationContext())) {
	    	FlurryAgent.onStartSession(this);
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    if (AppSettings.instance.isAnalyticsEnabled(getApplicationContext())) {
	    	FlurryAgent.onEndSession(this);
	    }
	}
	
}
