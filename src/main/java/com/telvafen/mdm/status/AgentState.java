/*
 * A process-wide singleton holds the agent's runtime state: a status code, the stopped and ready
 * flags, the service context, a pending-task table, a resume time for the next server call and
 * lazily created helpers. Status changes go through setStatusAndBroadcast, which posts a
 * notification through the stored service context and broadcasts the new code. Starting, stopping
 * and looping the service are done by broadcasting action intents, and stopping and looping do
 * nothing until setContext has stored a context. Static helpers read device facts such as IP
 * address, roaming, device id and location, and report them into statusData. activate resets and
 * seeds preferences only when no session id is stored.
 */
package com.telvafen.mdm.status;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.network.AdminPolicy;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.CallLogReader;
import com.telvafen.mdm.network.DataUsageStore;
import com.telvafen.mdm.network.DataUsageTracker;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.LocationClientConnector;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.network.StateHolder;
import com.telvafen.mdm.network.location.LocationManagerProvider;
import com.telvafen.mdm.receivers.LocationIntentService;
import com.telvafen.mdm.receivers.MDMService;
import com.telvafen.mdm.ui.DialogManager;
import com.telvafen.mdm.ui.NotificationHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Singleton class, holding 'state' application value
 *
 */
public final class AgentState {
	/**
	 * Eager singleton shared by the whole process; setStatusAndBroadcast reads instance.context,
	 * so notifications use the singleton's stored context.
	 */
	public static AgentState instance = new AgentState();

	/**
	 * Zero is the not-yet-computed sentinel used by getBootTime.
	 */
	private long bootTime = 0; // 0 until first computed
	public boolean enabled = true;

	public StateHolder statusData = new StateHolder();
	public String message = "";
	private String token;

	/**
	 * Raw table of task name to Integer value; removing the last entry sets status 6.
	 */
	private Hashtable tasks = new Hashtable();
	/**
	 * Null means no next call is scheduled, and getPauseSecondsLeft then returns -1.
	 */
	private GregorianCalendar resumeTime;

	public String statusText = "";
	public boolean stopped = true;
	public boolean locked = false;
	/**
	 * Service context from setContext; while null, no status notification is posted, and
	 * requestServiceLoop and stopService send nothing.
	 */
	private Context context = null;
	public LocationClientConnector locationClient;
	private CallLogReader authInfo;
	public boolean ready = false;
	private DataUsageTracker networkInfo;
	private DataUsageStore dataRoamingInfo;
	/**
	 * Starts at 1, the same code refresh sets; startMdmService treats status 1 with stopped true
	 * as a service that is not running.
	 */
	private int status = 1;

	/**
	 * The lazy getters are synchronized so concurrent callers share one helper; the context passed
	 * on the first call is the one the helper is built with.
	 */
	public final synchronized DataUsageStore getDataRoamingInfo(Context context) {
		if (dataRoamingInfo == null) {
			dataRoamingInfo = new DataUsageStore(context);
		}
		return dataRoamingInfo;
	}

	public final synchronized DataUsageTracker getNetworkInfo(Context context) {
		if (networkInfo == null) {
			networkInfo = new DataUsageTracker(context);
		}
		return networkInfo;
	}

	public final synchronized CallLogReader getAuthInfo(Context context) {
		if (authInfo == null) {
			authInfo = new CallLogReader(context);
		}
		return authInfo;
	}

	/**
	 * Resets status and flags and refreshes network values.
	 */
	public final void refresh(Context context) {
		ready = false;
		// Notifies and broadcasts only if the code was not already 1, since setStatus reports only
		// real changes.
		setStatus(1);
		// reset all counters/values
		reportIpAddress(context);
		reportNetworkType(context);

		reportDataRoaming(context);
		reportRoaming(context);
		statusData.resetAll();
	}

	public final synchronized int getStatus() {
		return status;
	}

	//Sets new status code and shows status notification
	public final synchronized boolean setStatus(int newStatus) {
		// Uses the stored service context for the broadcast, so nothing is broadcast before
		// setContext.
		return setStatusNotifying(newStatus, true);
	}
	
	// Sets new status code. Flag indicates if the status notification must be
	// shown
	public final synchronized boolean setStatusNotifying(int newStatus,
			boolean notify) {
		// Passes force false, so a broadcast is sent only when the code really changes.
		return setStatusAndBroadcast(newStatus, notify, context, false);
	}

	/**
	 * The notification always goes through the singleton's stored context, while the broadcast
	 * uses the context argument. Notification id 1 makes each new status replace the previous one.
	 * With force true the current code is rebroadcast even if unchanged: status 6 set again to 6
	 * returns false but still sends newstat 6.
	 */
	public final synchronized boolean setStatusAndBroadcast(int newStatus,
			boolean notify, Context context, boolean force) {
		boolean statusChanged = false;
		if (status != newStatus) {
			status = newStatus;

			if (notify) {
				Context serviceContext = instance.context;
				if (serviceContext != null) {
					Notification notification = NotificationHelper
							.buildStatusNotification(serviceContext);
					if (notification != null) {
						((NotificationManager) serviceContext
								.getSystemService(Context.NOTIFICATION_SERVICE))
								.notify(1, notification);
					}
				}
			}
			statusChanged = true;
		}
		if (context != null && (statusChanged || force)) {
			Intent intent = new Intent();
			intent.setAction("com.telvafen.mdm.NEW_STATUS");
			intent.putExtra("newstat", status);
			context.sendBroadcast(intent);
		}
		return statusChanged;
	}

	// Retrieve Wi-Fi IP address, or the last non-loopback interface address
	public static String getLocalIpAddress(final Context context) {
		String ip = "";
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		// WifiInfo packs the IPv4 address with the first octet in the low byte; 0 means Wi-Fi has
		// no address.
		int addr = info.getIpAddress();
		if (addr == 0) {
			try {
				Enumeration<NetworkInterface> netIFs = NetworkInterface
						.getNetworkInterfaces();

				// Each match overwrites ip, so the last non-loopback address over all interfaces
				// wins, IPv6 addresses included.
				while (netIFs.hasMoreElements()) {
					Enumeration<InetAddress> addresses = netIFs.nextElement()
							.getInetAddresses();

					while (addresses.hasMoreElements()) {
						InetAddress inetAddress = addresses.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							ip = inetAddress.getHostAddress().toString();
						}
					}
				}
			} catch (SocketException ex) {
				//NOP
			}
		} else {
			ip = String.format(Locale.US, "%d.%d.%d.%d", (addr & 0xff),
					(addr >> 8 & 0xff), (addr >> 16 & 0xff),
					(addr >> 24 & 0xff));
		}
		// An empty result becomes null, so reportIpAddress stores null rather than an empty
		// string.
		return ip.length() > 0 ? ip : null;
	}

	/*
	 * Return Data Roaming setting for the current device
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static boolean isDataRoaming(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		int isDataRoamingFromSettings;
		try {
			// Before API 17 the setting lives in Settings.Secure, later in Settings.Global; a
			// missing setting counts as off.
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
				isDataRoamingFromSettings = Settings.Secure.getInt(
						contentResolver, Settings.Secure.DATA_ROAMING);
			else
				isDataRoamingFromSettings = Settings.Global.getInt(
						contentResolver, Settings.Global.DATA_ROAMING);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			isDataRoamingFromSettings = 0;
		}
		// Only the exact value 1 counts as enabled.
		return isDataRoamingFromSettings == 1;
	}

	/**
	 * Gets system uptime (wakeup count excluding sleep mode)
	 */
	public static long getUptime() {
		return SystemClock.elapsedRealtime();
	}

	/* Approximate start time (time of wakeup, wallclock) */
	public static long getBootTimeMillis() {
		// Wall-clock time minus elapsed time since boot gives the boot moment, truncated to a
		// multiple of 10 ms so calls a few milliseconds apart usually agree, e.g. 123457 becomes
		// 123450.
		return ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 10) * 10;
	}

	/**
	 * Computed once and cached; later wall-clock changes do not move it.
	 */
	public final long getBootTime() {
		if (bootTime == 0)
			bootTime = (System.currentTimeMillis() - SystemClock
					.elapsedRealtime()) / 10 * 10;
		return bootTime;
	}

	public final void reportNetworkType(Context context) {
		final ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		// Type and subtype names are joined by a space; with no active network the value is "N/A".
		if (networkInfo != null)
			statusData.network.setValue(networkInfo.getTypeName() + " "
					+ networkInfo.getSubtypeName());
		else
			statusData.network.setValue("N/A");
	}

	public final void reportIpAddress(Context context) {
		statusData.ipAddress.setValue(getLocalIpAddress(context));
	}

	public final void reportDataRoaming(Context context) {
		statusData.dataRoamingEnabled.setValue(isDataRoaming(context));
	}

	public final void reportRoaming(Context context) {
		final ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		// No active network is reported as not roaming.
		statusData.roaming.setValue(networkInfo != null && networkInfo.isRoaming());
	}

	/**
	 * @param token Token
	 */
	public final void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return The stored token
	 */
	public final String getToken() {
		return token;
	}

	/**
	 * Returns true if an active network connection is available
	 * 
	 * @return boolean
	 */
	public final synchronized boolean isConnected(Context context) {
		ConnectivityManager mgr;
		NetworkInfo info;

		mgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		info = mgr.getActiveNetworkInfo();
		// A null active network counts as disconnected.
		return info == null ? false : info.isConnected();
	}

	public static void setStoredString(String value) {
		// Kept in a field of the Prefs singleton, not in this class.
		Prefs.instance.lastError = value;
	}

	public static String getStoredString() {
		return Prefs.instance.lastError;
	}

	public static void resetStored(Context context) {
		// An empty session id makes the next activate call treat the device as needing
		// authentication.
		Prefs.instance.setSessionId(context, "");
	}

	/**
	 * Clears the pause and asks the running service to loop immediately.
	 */
	public final synchronized void requestServiceLoop() {
		// Without a service context only a warning is logged and the pause is left unchanged.
		if (context == null)
			ProtocolLog
					.logWarn(
							"Could not loop service is not running",
							1);
		else {
			// Setting the pause to 0 puts resumeTime at now, so getPauseSecondsLeft returns 0 when
			// the loop checks it.
			setPauseMillis(0);
			Intent intent = new Intent();
			intent.setAction("com.telvafen.mdm.SERVICE_LOOP");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Initialize database, clear application information
	 * 
	 * @param context
	 */
	public static void initBackground(Context context) {
		// The database is initialized before stored applications are deleted and MdmDatabase.init
		// runs.
		new MdmDatabase(context).initDatabase();
		MdmDatabase.deleteAllApplications();
		MdmDatabase.init();
	}

	/**
	 * Prepares data for service startup. Resets session and
	 * applies default settings.
	 * @param context
	 * @return true if no session established, false otherwise
	 */
	public final boolean activate(Context context, 
								  final String domain, final String login,
								  final String ip_address, final int port) {
		// Authentication is needed only when the stored session id is empty; otherwise nothing is
		// changed and false is returned.
		boolean needAuth = Prefs.instance.getSessionId(context).length() == 0;
		if (needAuth) {
			Prefs.instance.resetFields();
			DialogManager.clearSuppressed();

			// Session, database, credentials, power-user flag, cuid and last call time are cleared
			// before forced command 1 is queued and the new server, user and domain are written.
			resetStored(context);
			initBackground(context);
			Prefs.clearCredentials(context);
			AppSettings.setPowerUser(context, false);
			resetCredentials(context);

			getAuthInfo(context).resetLastCallTime();

			ForcedCommands.initForcedCommands(context);
			ForcedCommands.queueCommand(context, 1, true);

			Prefs.instance.setServer(context, ip_address, port);
			// A null login skips setUser, leaving the user to whatever the earlier resets left.
			if (login != null) {
				Prefs.instance.setUser(context, login);
			}
			Prefs.setDomain(context, domain);
		}
		return needAuth;
	}
	/**
	 * Send message to service to start managing device, if not already there.
	 * Launched from activation page.
	 * 
	 * @param context
	 */
	public final boolean startMdmService(Context context) {
		boolean launched = false;
		// Returns false without broadcasting when no account is set.
		if (Prefs.isAccountSet(context)) {
			// The close flag is cleared even when the method later returns false.
			Prefs.setClose(context, 0);
			// With status still 1 and stopped true the running-services scan is skipped and the
			// start broadcast is sent directly; otherwise a running MDMService makes the method
			// return false.
			if (getStatus() != 1 || !stopped) {
				// skip if the service is already running
				ActivityManager manager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				for (ActivityManager.RunningServiceInfo service : manager
						.getRunningServices(Integer.MAX_VALUE)) {
					if (MDMService.class.getName().equals(
							service.service.getClassName())) {
						return false;
					}
				}
			}
			Intent intent = new Intent();
			intent.setAction("com.telvafen.mdm.SERVICE_START");
			context.sendBroadcast(intent);
			launched = true;
		}
		return launched;		
	}

	/**
	 * @return File object for file used to download apk.
	 */
	public static File getApkCacheFile(Context context, String filename,
			int version) {
		// If external storage is not mounted dir stays null and the file is just the bare name
		// relative to the working directory.
		File dir = null;
		if (isExternalStorageMounted()) {
			dir = Environment.getExternalStorageDirectory();
			String cacheDir = "/Android/data/" + context.getPackageName()
					+ "/cache/";
			dir = new File(dir, cacheDir);
			if (!dir.exists())
				dir.mkdirs();
		}
		// For filename "agent" and version 12 the name is "agent12.apk".
		String name = filename + version + ".apk";
		return new File(dir, name);
	}

	/* Checks if apk installation from other sources allowed */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static boolean isUnknownSourcesAllowed(Context context) {
		int result;
		// A missing setting defaults to 0, which reads as not allowed.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			result = Settings.Secure.getInt(context.getContentResolver(),
					Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
		else
			result = Settings.Global.getInt(context.getContentResolver(),
					Settings.Global.INSTALL_NON_MARKET_APPS, 0);
		return result != 0;
	}

	/**
	 * @return true if external storage is mounted
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/***************************************
	 * Task management
	 ***************************************/

	public final synchronized void addTask(String taskName) {
		// addTask stores value 0; putTask replaces the value of an existing name.
		tasks.put(taskName, 0);
	}

	public final synchronized void putTask(String taskName, int taskValue) {
		tasks.put(taskName, taskValue);
	}

	public final synchronized boolean hasTask(String taskName) {
		return tasks.containsKey(taskName);
	}

	/**
	 * Removes task from list.
	 * 
	 * @param taskName task name
	 */
	public final synchronized void removeTask(String taskName) {
		// Removing the last task, or removing any name while the table is empty, sets status 6
		// with a notification.
		tasks.remove(taskName);
		// assume all tasks done if no tasks left
		if (!hasTasks())
			setStatus(6);
	}

	private synchronized boolean hasTasks() {
		return tasks.size() > 0;
	}

	public final synchronized Object[] getNextTask() {
		// Returns name and value of whichever key the Hashtable enumerates first, which need not
		// be insertion order; the task stays in the table until removeTask is called.
		return !(tasks == null || tasks.isEmpty()) ? new Object[] {
				tasks.keys().nextElement(),
				tasks.get(tasks.keys().nextElement()) } : null;
	}

	/**
	 * Stops service.
	 */
	public final void stopService() {
		// Nothing happens when already stopped or no context is stored; status 12 is set before
		// the stop broadcast.
		if (!stopped && context != null) {
			setStatus(12);
			Intent intent = new Intent();
			intent.setAction("com.telvafen.mdm.SERVICE_STOP");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Returns true when monitoring service is running
	 * 
	 * @return
	 */

	public final boolean isRunning() {
		return !stopped;
	}

	public static int getRegistrationStatus(Context context) {
		// Status 1 when the cuid is null or empty, else 3.
		return isCredentialsEmpty(context) ? 1
				: 3;
	}
	
	public static boolean isCredentialsEmpty(Context context) {
		return Prefs.getCuid(context) == null || Prefs.getCuid(context).length() == 0;
	}

	
	/**
	 * @param context
	 * Deletes credentials from preferences
	 */
	public static void resetCredentials(Context context) {
		// An empty cuid makes isCredentialsEmpty true and getRegistrationStatus return 1.
		Prefs.setCuid(context, "");
	}

	/**
	 * Registers for C2DM push messages
	 * 
	 * @param context
	 */
	public static void registerC2dm(Context context) {
		Intent regIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The PendingIntent extra identifies this app to the registration service; the sender id
		// comes from Prefs.
		regIntent.putExtra("app",
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		regIntent.putExtra("sender", Prefs.getGcmProjectId(context));
		context.startService(regIntent);
	}

	/**
	 * Unregisters from C2DM push messages
	 * 
	 * @param context
	 */
	public static void unregisterC2dm(Context context) {
		// The registration id is marked changed before the unregister request is sent.
		Prefs.markGcmRegIdChanged(context);
		Intent regIntent = new Intent(
				"com.google.android.c2dm.intent.UNREGISTER");
		regIntent.putExtra("app",
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(regIntent);
	}

	/**
	 * @return service context
	 */
	public final Context getContext() {
		return context;
	}

	/**
	 * @param newContext
	 *            for the service
	 */
	public final void setContext(Context newContext) {
		context = newContext;
	}

	/**
	 * Updates status code if needed
	 */
	public final void updateStatusCode(int newStatus) {
		// Codes 1 and 2 both map to status 6, code 3 to status 3; any other code leaves the status
		// unchanged.
		switch (newStatus) {
		case 1:
			setStatus(6);
			break;
		case 2:
			setStatus(6);
			break;
		case 3:
			setStatus(3);
			break;
		}
	}

	/**
	 * @param context
	 * @return subscriber phone number
	 */
	public static String getPhoneNumber(Context context) {
		return ((TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE)).getLine1Number();
	}

	public static Account[] getGoogleAccounts(Context context) {
		return AccountManager.get(context).getAccountsByType("com.google");
	}

	public static void checkAuthorization(Context context) {
		// Nothing happens when the admin API is unavailable; otherwise activation is requested if
		// inactive, and lockState records the admin state read after that request.
		if (AdminPolicy.isApiAvailable()) {
			if (!AdminPolicy.isAdminActive(context))
				DialogManager.requestAdminActivation(context);
			instance.statusData.lockState.setValue(AdminPolicy
					.isAdminActive(context));
		}
	}
	
	/**
	 * Set period of time in milliseconds until next call to server is made
	 */
	public final void setPauseMillis(int period) {
		// -1 clears the schedule; any other value, 0 or negative included, is added to now, so
		// 30000 schedules the call 30 seconds ahead.
		if (period == -1)
			resumeTime = null;
		else {
			resumeTime = new GregorianCalendar();
			resumeTime.add(GregorianCalendar.MILLISECOND, period);
		}
	}

	/**
	 * Get number of seconds left until next call to server is made
	 */
	public final int getPauseSecondsLeft() {
		int secondsLeft;
		if (resumeTime == null)
			secondsLeft = -1;
		else {
			GregorianCalendar date = new GregorianCalendar();
			long delta = resumeTime.getTimeInMillis()
					- date.getTimeInMillis();
			// A resume time 2500 ms ahead gives 2; a resume time in the past gives 0.
			secondsLeft = (delta < 0) ? 0 : (int) delta / 1000;
		}

		return secondsLeft;
	}

	public static Element parseXml(String xml) {
		Element root = null;

		try {
			// Uses the platform default charset; any parse failure prints the stack trace and
			// returns null, so callers must handle null.
			InputStream stream = new ByteArrayInputStream(xml.getBytes());

			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = docBuilder.parse(stream);
			doc.getDocumentElement().normalize();
			root = doc.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}

	/**
	 * Checks Location manager provider for the mode, selected in the Settings
	 * @param locationManager
	 * @param context
	 * @return true if provider for current tracking mode available and enabled
	 */
	public static boolean isLocationProviderEnabled(LocationManager locationManager, Context context) {
		boolean isProviderEnabled = true;
		// Modes 2, 3 and 4 check GPS, network, or either; any other mode reports enabled.
		switch (AppSettings.getTrackingMode(context)){
		case 2:
			isProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			break;
		case 3:
			isProviderEnabled = locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER);
			break;
		case 4:
			isProviderEnabled = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
					|| locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER));
			break;
		}
		return isProviderEnabled;
	}

	/**
	 * Retrieve telephony device id, build serial or wifi MAC address
	 */
	@SuppressLint("NewApi")
	public final String getDeviceId(Context context) {
		// Falls back to the stored service context, and returns null if neither is set.
		if (context == null)
			context = this.context;
		if (context == null)
			return null;
		if (Build.PRODUCT.equals("google_sdk"))
			return "IamAnEmulator";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int deviceType = tm.getPhoneType();
		String deviceAddress;
		boolean hasTelephonyId = false;
		// Only phone types other than none and SIP consult the telephony id; a null, empty or
		// string-of-zeros id is rejected.
		if (deviceType != TelephonyManager.PHONE_TYPE_NONE
				&& deviceType != TelephonyManager.PHONE_TYPE_SIP) {
			String result = tm.getDeviceId();
			if (result != null && result.length() != 0 && !result.equals("000000000000000"))
				hasTelephonyId = true;
		}
		if (hasTelephonyId) {
			deviceAddress = tm.getDeviceId();
		} else {
			// Next choice is the build serial on API 9 and above unless it reads "unknown"; last
			// is the Wi-Fi MAC address, or an empty string if that is null.
			if (Build.VERSION.SDK_INT >= 9 && !(Build.SERIAL.equalsIgnoreCase("unknown")))
				deviceAddress = Build.SERIAL;
			else {
				WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				deviceAddress = (wm.getConnectionInfo().getMacAddress() != null) ? wm
						.getConnectionInfo().getMacAddress() : "";
			}
		}
		return deviceAddress;
	}

	public final void updateLocation(Context context) {
		Location mobileLocation;
		Location gpsLocation;
		//Obtain cached location
		final LocationClientConnector locClient = locationClient;
		Location location = null;
		// With a connected location client only the fused last location is used; a null result
		// there does not fall back to LocationManager.
		if (locClient != null && locClient.isConnected()){
            com.google.android.gms.common.api.GoogleApiClient googleClient = locClient.getClient();
            if (googleClient != null && googleClient.isConnected()){
                location = com.google.android.gms.location.LocationServices.FusedLocationApi
                		.getLastLocation(googleClient);
            }
        }
		else{
			LocationManager locationManager = LocationManagerProvider.getLocationManager(context);
			mobileLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (gpsLocation != null && mobileLocation != null) {
				// Fixes a minute or more apart pick the newer one: a GPS fix at t and a network
				// fix at t plus 90000 ms picks network.
				if (Math.abs(gpsLocation.getTime() - mobileLocation
						.getTime()) >= 60000L) {
					if (gpsLocation.getTime() >= mobileLocation
							.getTime())
						location = gpsLocation;
					else
						location = mobileLocation;
				} else {
					// less than a minute... so assume that the more
					// accurate is the better one
					if (gpsLocation.getAccuracy() < mobileLocation
							.getAccuracy())
						location = gpsLocation;
					else
						location = mobileLocation;
				}
			} else if (gpsLocation != null) {
				location = gpsLocation;
			} else {
				location = mobileLocation;
			}
		}
		// A null location is not passed on, but statusData is reset either way.
		if (location != null)
			LocationIntentService.handleLocation(location);
		instance.statusData.resetAll();
	}
}
