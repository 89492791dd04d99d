package com.telvafen.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.R;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.NotificationHelper;
import com.telvafen.mdm.ui.UIAppManager;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Package events receiver.
 * 
 * Listens for messages about application state changes and
 * updates the pending application records and the pending
 * apps notification accordingly.
 */
public class PackageEventReceiver extends BroadcastReceiver {

	/**
	 * Tasks which should be run when a matching action is received.
	 * 
	 * <String, ReceiverTask> pair is a condition and task.
	 * 
	 * String objects are action codes like
	 * "android.intent.action.PACKAGE_ADDED".
	 */
	private static final Hashtable pendingTasks = new Hashtable();
	
	/**
	 * Get a list of pending tasks to be executed when an
	 * appropriate action is received 
	 * @return the pending tasks keyed by action
	 */
	public static Hashtable getPendingTasks() {
		return pendingTasks;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		final String action = intent.getAction();
		
		if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
			
			final String packageName = extractPackageName(intent.getDataString());
			
			final MdmDatabase db = new MdmDatabase(context);
			db.open();
			final boolean applyLoadMarket = MdmDatabase.hasApplicationPackage(packageName);
			if (applyLoadMarket == true) {
				// If the app is matched with a pending one from the MDM
				// server, we must update the database to reflect that
				// the app is installed.
				final PackageInfo packageInfo = getPackageInfoFor(context, intent.getDataString());
				// A package removed again before this event is handled has no info left.
				if (packageInfo != null) {
					MdmDatabase.upsertApplication(context.getPackageManager(), packageInfo,
											0, true);
					showPendingNotification(context);
					
					// Also get rid of a potential APK file
					final File file = AgentState.getApkCacheFile(context, packageInfo.packageName, packageInfo.versionCode);
					if (file.exists()) {
						file.delete();
					}
				}
			}
			MdmDatabase.init();
			
			if (applyLoadMarket == false) {
				AppSettings.isAvailable();
			}
			// Broadcast the app was installed to update UI if it may be running.
			broadcastAction(context, 1);
			ForcedCommands.queueCommand(context, 7, true);
			
			if (packageName.equals("org.kman.MDMAquaMail")) {
				ForcedCommands.queueCommand(context, 19, true);
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {

			// If we're replacing a package, there's no need to alert anyone...
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				return;
			}
			
			final String packageName = extractPackageName(intent.getDataString());
			final MdmDatabase db = new MdmDatabase(context);
			db.open();
			final boolean appsPending = MdmDatabase.hasApplicationPackage(packageName);
			if (appsPending) {
				// If the app is matched with a pending one from the MDM
				// server, we must update the database to reflect that
				// the app is uninstalled.
				MdmDatabase.deleteApplication(packageName);
				showPendingNotification(context);
			}
			MdmDatabase.init();

			if (appsPending == false) {
				AppSettings.isAvailable();
			}
			// Broadcast the app was removed to update UI if it may be running.
			broadcastAction(context, 2);
			ForcedCommands.queueCommand(context, 7, true);
		} else if (action.equals("com.telvafen.mdm.APP_CHANGE")) {
			
			final int intID = intent.getIntExtra("action", 0);
			switch (intID) {
			case 1:
			case 2:
				// Package installed or removed: already handled above
				return;
			default:
				final MdmDatabase db = new MdmDatabase(context);
				db.open();
				showPendingNotification(context);
				MdmDatabase.init();
				break;
			}
				
			if (intID == 5) {
				ForcedCommands.queueCommand(context, 7, true);
			}
		}
		
		synchronized (pendingTasks) {
			// Check if some of the pending tasks should now be run.
			final Set set = pendingTasks.keySet();
			
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				String condition = (String) iter.next();
				if (condition.equals(intent.getAction())) {
					ReceiverTask rt = (ReceiverTask) pendingTasks.remove(condition);
					rt.setContext(context);
					rt.setIntent(intent);
					new Thread(rt).start();
					// Keys are unique and the table was modified, so stop iterating
					break;
				}
			}
		}
	}
	
	private static void broadcastAction(Context context, int mDMPackageInstalled) {
		final Intent intent = new Intent();
		intent.setAction("com.telvafen.mdm.APP_CHANGE");
		intent.putExtra("action", mDMPackageInstalled);
		context.sendBroadcast(intent);
	}

	/**
	 * Makes sure that the correct notification is presented in the
	 * Android notification area depending on whether there are further
	 * application installations (or other app-related tasks) are pending.  
	 * @param context the Android context object
	 */
	private static void showPendingNotification(final Context context) {
		if ((MdmDatabase.hasApplicationsInState(1) == true) ||
   			(MdmDatabase.hasApplicationsInState(2) == true) || 
   			(MdmDatabase.hasApplicationsInState(8) == true)) {
			final String tickerText = context.getString(R.string.tlt_status_pending_apps);
			final Intent intentToLaunch = new Intent(context, UIAppManager.class);
			intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationHelper.showDownloadNotification(context, intentToLaunch, tickerText);
		} else {
			// Make sure notification is removed if no longer needed
			NotificationHelper.cancelNotification(context, 2);
		}
	}

	/**
	 * Returns PackageInfo object for the specified app
	 * 
	 * @param context Android context. Needed for PackageManager.
	 * @param dataString Formatted string with identifier for one app (i.e. "package:com.sample.app")
	 * @return PackageInfo object of requested app
	 */
	private static PackageInfo getPackageInfoFor(final Context context, String dataString) {

		PackageInfo returnValue = null;
		try {
			String pkg = extractPackageName(dataString);
			
			returnValue =
					context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return returnValue;
	}

	private static String extractPackageName(String dataString) {

		String returnValue = "";
		
		try {
			returnValue = dataString.substring(dataString.indexOf(":") + 1); // Jump straight over colon to get pure package name (PACKAGE:name)
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} 
	
		return returnValue;
	}
	
}
