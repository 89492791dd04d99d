package com.telvafen.mdm.status;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import xml.ReportBuilder;
import xml.XmlUtils;

import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.network.SettingsSnapshot;

import org.w3c.dom.Element;

public final class SessionCommand extends ServerRequest {

	private TelephonyManager telephony;

	/**
	 * Constructing has side effects: it sets agent status 4, clears status data and runs the
	 * authorization and policy checks before any request is sent.
	 */
	public SessionCommand(Context context) {
		super(context);

		AgentState.instance.setStatus(4);

		AgentState.instance.statusData.resetAll();

		/*
		 * Get Telephony info, if any This is why we need the
		 * android.permission.READ_PHONE_STATE permission!
		 */
		this.telephony = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);

		AgentState.checkAuthorization(this.context);

		SettingsSnapshot.applyPolicies(this.context);
	}

	@Override
	protected final void addParams(ReportBuilder req) {

		req.addText("cuid", Prefs.getCuid(context));

		req.addText("lastSession", Prefs.instance.getSessionId(context));


		// Agent Version String
		// <major>.<minor>.<build>
		req.addText("agentVersion", "8.1.817");

		// OS SDK level
		req.addText("osCode", Integer.toString(Build.VERSION.SDK_INT));

		// Android version string
		req.addText("osVersion", Build.VERSION.RELEASE);

		// Client GCM Registration ID
		req.addText("gcmRegId", Prefs.instance.getGcmRegId(context, true));

		// Phone IMEI, which is pretty much the unique identifier to a cellular
		// device
		String phoneImei = null;

		// getSystemService may give null. The IMEI is then sent as an empty string rather than
		// left out.
		if (telephony != null) {
			phoneImei = this.telephony.getDeviceId();
		}

		// It's null (Avoid NPEs)
		if (phoneImei == null) {
			phoneImei = "";
		}

		// Cross-reference for IMEI
		req.addText("imei", phoneImei);

		req.addNumber("timeFromBoot", AgentState.getUptime());
		
		// Check if we even have a modem
		boolean hasPhone = (this.telephony != null && this.telephony.getLine1Number() != null);

		// Has modem
		if (hasPhone) {

			// Device phone number
			req.addText("phoneNumber", this.telephony.getLine1Number());

			// Network Country Code
			req.addText("countryCode", this.telephony.getNetworkCountryIso());

			// Network carrier
			req.addText("netOperator", this.telephony.getNetworkOperatorName());

			// SIM Country Code
			req.addText("simCode", this.telephony.getSimCountryIso());

			// SIM Carrier
			req.addText("simOperator", this.telephony.getSimOperatorName());

			// Network Type
			String networkType;

			// Any type not listed, including newer ones, is reported as "unknown".
			switch (this.telephony.getNetworkType()) {

			case TelephonyManager.NETWORK_TYPE_GPRS:
				networkType = "GPRS";
				break;

			case TelephonyManager.NETWORK_TYPE_EDGE:
				networkType = "EDGE";
				break;

			case TelephonyManager.NETWORK_TYPE_UMTS:
				networkType = "UMTS";
				break;

			case TelephonyManager.NETWORK_TYPE_CDMA:
				networkType = "CDMA";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				networkType = "EVDO_0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkType = "EVDO_A";
				break;

			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkType = "1xRTT";
				break;

			case TelephonyManager.NETWORK_TYPE_HSDPA:
				networkType = "HSDPA";
				break;

			case TelephonyManager.NETWORK_TYPE_HSUPA:
				networkType = "HSUPA";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPA:
				networkType = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				networkType = "IDEN";
				break;

			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				networkType = "EVDO_B";
				break;

			case TelephonyManager.NETWORK_TYPE_LTE:
				networkType = "LTE";
				break;

			case TelephonyManager.NETWORK_TYPE_EHRPD:
				networkType = "eHRPD";
				break;

			case TelephonyManager.NETWORK_TYPE_HSPAP:
				networkType = "HSPA+";
				break;

			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			default:
				// Data connection is _EITHER_ unknown or unmonitored.
				networkType = "unknown";
			}
			req.addText("netType", networkType);

			// Sim serial Number
			String simSerial = this.telephony.getSimSerialNumber();

			if (simSerial == null) {
				simSerial = "";
			}

			req.addText("simSerial", simSerial);
		}
	}

	@Override
	protected final boolean handleStatus() {

		boolean result = false;

		// 0, 10, 25 and 26 are accepted. 12 and 27 stop the service so the agent does not keep
		// retrying, and all other codes go to the base class.
		switch (statusCode) {

		case 0:

		case 10:

		case 25:
		case 26: {

			// Everything is ok
			result = true;
		}
			break;

		case 12:
		case 27:
			AgentState.instance.stopService(); // Stop to prevent loop
			result = false;
			break;

		default:
			result = super.handleStatus();
			break;
		}

		return result;
	}

	@Override
	protected final boolean handleResponse(Element responseNode) {

		// Connection Status
		int connStatus = XmlUtils.getInt(responseNode,
				"connectionState");

		// Only state 1 updates the stored string, but every state is passed to updateStatusCode
		// below.
		switch (connStatus) {
		case 1:
			AgentState
					.setStoredString(Prefs.instance.getAccount(this.context));
			break;
		}

		// Store the session ID for further use
		Prefs.instance.setSessionId(this.context, XmlUtils.getString(
				responseNode, "sessionId", ""));

		// Store the phone alias
		AgentState.instance.statusText = XmlUtils.getString(responseNode,
				"alias", "");

		// Store the last call log time reported by the server
		long lastCallTimeMS = XmlUtils.parseTime(XmlUtils.getString(
				responseNode, "lastCallLog", ""));

		// Only a positive time is stored; zero or less keeps the previous value.
		if (lastCallTimeMS > 0) {
			AgentState.instance.getAuthInfo(this.context).setLastCallTime(
					lastCallTimeMS);
		}

		// Data Usage
		try {
			// A failure reading any of the five usage fields skips setLastTotals, so the totals
			// change together or not at all. The rest of the response is still processed.
			long lastId = XmlUtils.getLong(responseNode, "lastDataUsageId");
			long lastTotTxWifi = XmlUtils.getLong(responseNode,
					"lastBootTotWifiTx");
			long lastTotRxWifi = XmlUtils.getLong(responseNode, "lastBootTotWifiRx");
			long lastTotTxCell = XmlUtils.getLong(responseNode,
					"lastBootTotCellTx");
			long lastTotRxCell = XmlUtils.getLong(responseNode,
					"lastBootTotCellRx");

			AgentState.instance
					.getNetworkInfo(this.context).setLastTotals(
							lastId, lastTotTxWifi, lastTotRxWifi,
							lastTotTxCell, lastTotRxCell);
		} catch (Exception e) {
			// Catch for the dataUsage update
			e.printStackTrace();
		}

		// Get the server's version
		String serverVer = XmlUtils.getString(responseNode,
				"serverVer", "");

		if (serverVer.length() > 0) {
			// Needs at least three dot-separated parts, e.g. "5.2.104" gives 5, 2 and 104. Extra
			// parts are ignored and fewer keep the old values. A non-numeric part or one above
			// 32767 throws NumberFormatException out of this method.
			String[] versions = serverVer.split("\\.");

			if (versions.length >= 3) {
				// server version(s) available
				Prefs.instance.statusFlags = Short.parseShort(versions[0]);
				Prefs.instance.statusCode = Short.parseShort(versions[1]);
				Prefs.instance.buildVersion = Short.parseShort(versions[2]);
			}
		}

		if (this.getRetryDelay() == 1) {
			AgentState.resetCredentials(this.context);
		}

		// Portal URL
		AppSettings
				.setPortalUrl(this.context, XmlUtils.getString(
						responseNode, "portalURL", ""));

		// Keep track of Devices that the user is a Power user for
		AppSettings
				.setPowerUser(this.context, XmlUtils.getBoolean(
						responseNode, "powerUsr"));

		// Keep track of User
		Prefs.instance.setUser(this.context, XmlUtils.getString(
				responseNode, "userEmail", ""));

		// Set Status
		AgentState.instance.updateStatusCode(connStatus);

		// Broadcast an application change
		Intent appInfoReset = new Intent();
		// Sent last, after every value above has been stored.
		appInfoReset.setAction("com.telvafen.mdm.APP_CHANGE");
		appInfoReset.putExtra("action",
				4);
		this.context.sendBroadcast(appInfoReset);

		return true;
	}

	@Override
	public final int getRequestType() {
		return 3;
	}

	@Override
	public final int getRequiredFlags() {
		return ServerRequest.MODE_DEVICE;
	}

}
