/*
 * Reports the device's current local settings to the server and applies the server's settings
 * reply. handleResponse loads two snapshots from AppSettings, overwrites the second from the
 * reply's first settings element, and compares them. Only when they differ are the new values
 * saved and each changed field acted on: status icon, tracking broadcast, password quality,
 * storage encryption, camera and LAN remote control, followed by a NEW_SETTINGS broadcast. The
 * reply always counts as handled.
 */
package com.telvafen.mdm.status;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import xml.ReportBuilder;
import xml.ReportElement;
import xml.XmlUtils;

import com.telvafen.mdm.bridge.ServiceCommands;
import com.telvafen.mdm.util.LocalStore;
import com.telvafen.mdm.network.AdminPolicy;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.network.SettingsSnapshot;
import com.telvafen.mdm.receivers.AdminReceiver;
import com.telvafen.mdm.ui.DialogManager;
import com.telvafen.mdm.ui.NotificationHelper;

import org.w3c.dom.Element;

public final class SettingsCommand extends ServerRequest {

	public SettingsCommand(Context context) {

		super(context);
	}

	@Override
	protected final void addParams(ReportBuilder req) {

		req.addText("sessionId", Prefs.instance.getSessionId(context));

		ReportElement st = new ReportElement("settings");

		req.addChild(st);

		// Send back current settings
		SettingsSnapshot settings = AppSettings.loadSettings(context);

		// The loaded flag is sent under the allApps name, the same element handleResponse reads
		// back into loaded.
		st.addBoolean("allApps", settings.loaded);
		st.addBoolean("autoMsg", settings.autoMsg);
		st.addBoolean("notifVib", settings.notifVib);
		st.addBoolean("notifSnd", settings.notifSnd);
		st.addNumber("allowTracking", settings.trackingMode);
		st.addBoolean("allowCallHistory", settings.allowCallHistory);
		st.addBoolean("allowDataUsage", settings.sendDataUsage);
		
	}

	@Override
	protected final boolean handleResponse(Element responseNode) {

		// Only the first settings element is read, and every later lookup goes through it.
		Element settingsElement = (Element) responseNode
				.getElementsByTagName("settings").item(0);

		// The old snapshot is the baseline for the change test at the end. The new one starts from
		// the same saved values, so fields the reply does not set keep their local value.
		SettingsSnapshot settingsOld = AppSettings.loadSettings(context);
		SettingsSnapshot settingsNew = AppSettings.loadSettings(context);

		settingsNew.allowAcc = XmlUtils.getBoolean(settingsElement,
				"allowAcc");

		settingsNew.allowLANRemoteControl = XmlUtils
				.getBoolean(settingsElement, "allowLANRC");

		settingsNew.allowCamera = XmlUtils.getBoolean(settingsElement,
				"allowCamera");

		settingsNew.showIcon = XmlUtils.getBoolean(settingsElement,
				"showIcon");

		settingsNew.showAppHist = XmlUtils.getBoolean(settingsElement,
				"showAppHist");

		settingsNew.showMsgHist = XmlUtils.getBoolean(settingsElement,
				"showMsgHist");

		settingsNew.passwordPolicy = XmlUtils.getInt(
				settingsElement, "passwordPolicy");

		settingsNew.encryptSD = XmlUtils.getBoolean(settingsElement,
				"encryptSD");

		settingsNew.useUserSett = XmlUtils.getBoolean(settingsElement,
				"useUserSett");

		// Check whether the server sent the monitoring enforcement setting
		boolean supportMonSett = XmlUtils.hasElement(settingsElement,
				"enforceMonSett");

		// Whether the reply carries enforceMonSett is itself saved, and it picks which of the two
		// branches below sets the monitoring fields.
		AppSettings.setSupportMonSett(context, supportMonSett);

		if (supportMonSett) {

			settingsNew.enforceMonSett = XmlUtils.getBoolean(
					settingsElement, "enforceMonSett");

			// Update the following ONLY if enforceMonSett is true
			if (settingsNew.enforceMonSett) {
				// Tracking
				settingsNew.trackingMode = XmlUtils.getInt(
						settingsElement, "allowTracking");

				// Data Usage
				settingsNew.sendDataUsage = XmlUtils.getBoolean(
						settingsElement, "allowDataUsage");

				// Call History
				settingsNew.allowCallHistory = XmlUtils.getBoolean(
						settingsElement, "allowCallHistory");

				// Turning data usage off resets the collected data roaming info.
				if (!settingsNew.sendDataUsage) {
					AgentState.instance.getDataRoamingInfo(context).reset();
				}
			}
		} else {
			// Replies without enforceMonSett derive enforcement instead: allowLogoff false and
			// allowExt false give enforceMonSett true, while either one true gives false. Data
			// usage is then always on.
			boolean allowLogoff = XmlUtils.getBoolean(settingsElement,
					"allowLogoff");

			boolean allowExt = XmlUtils.getBoolean(settingsElement,
					"allowExt");

			// Enforced when neither logoff nor extension is allowed
			settingsNew.enforceMonSett = !(allowLogoff || allowExt);

			settingsNew.sendDataUsage = true;

			settingsNew.allowCallHistory = XmlUtils.getBoolean(
					settingsElement, "allowCallHistory");
		}

		// When the server does not defer to user settings, it overrides the user-facing flags.
		// trackingMode is read here only for replies without enforceMonSett, since the other
		// branch already read it when enforcement is on.
		if (!settingsNew.useUserSett) {
			settingsNew.loaded = XmlUtils.getBoolean(settingsElement,
					"allApps");

			settingsNew.autoMsg = XmlUtils.getBoolean(settingsElement,
					"autoMsg");

			// Notification Vibration
			settingsNew.notifVib = XmlUtils.getBoolean(settingsElement,
					"notifVib");

			// Notification Sound
			settingsNew.notifSnd = XmlUtils.getBoolean(settingsElement,
					"notifSnd");

			// Tracking:
			// If the monitoring settings were applied above, there is
			// nothing to do here. Otherwise load the tracking mode.
			if (!supportMonSett) {
				// Tracking
				settingsNew.trackingMode = XmlUtils.getInt(
						settingsElement, "allowTracking");
			}
		}

		Context c = context;

		// Nothing is saved, applied or broadcast when the reply matches the stored settings.
		if (settingsOld.isSameAs(settingsNew) == false) {

			AppSettings.saveSettings(c, settingsNew);

			// Notification Bar Status Icon
			if (settingsNew.showIcon != settingsOld.showIcon) {
				if (settingsNew.showIcon) {
					NotificationHelper.showStatusNotification(AgentState.instance
							.getContext());
				} else {
					NotificationHelper.cancelNotification(
							AgentState.instance.getContext(),
							1);
				}
			}

			if (settingsNew.trackingMode != settingsOld.trackingMode) {
				// Notify that we have a new tracking mode
				c.sendBroadcast(new Intent("com.telvafen.mdm.TRACKING_MODE_CHANGE"));

			}

			// A change to the allApps flag queues forced command 7.
			if (settingsNew.loaded != settingsOld.loaded) {
				ForcedCommands.queueCommand(c,
						7, false);
			}

			// Password policy change
			if (settingsNew.passwordPolicy != settingsOld.passwordPolicy) {
				// The server's policy number is mapped to a DevicePolicyManager quality by
				// SettingsSnapshot.toPasswordQuality.
				AdminPolicy.setPasswordQuality(c, SettingsSnapshot
						.toPasswordQuality(settingsNew.passwordPolicy));

				// Notify the user of the new password policy
				NotificationHelper.showPasswordNotification(c);
			}

			// Encrypt SD card status change
			if (settingsNew.encryptSD != settingsOld.encryptSD) {

				int status = AdminPolicy.getEncryptionStatus(c);

				boolean isSDActive = (status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);

				// If the storage encryption state already matches the request, dialogs 16 and 17
				// are signalled and notification 5 is cancelled; otherwise encryption is
				// requested.
				if (isSDActive == settingsNew.encryptSD) {
					DialogManager.notifyDialogHandlers(16);

					DialogManager.notifyDialogHandlers(17);

					NotificationHelper.cancelNotification(c,
							5);
				} else {
					boolean encrypt = settingsNew.encryptSD;
					boolean notify;

					if (AdminPolicy.isApiAvailable() && Build.VERSION.SDK_INT >= 11) {
						int current = AdminPolicy.getEncryptionStatus(c);

						// The request is made only when encryption is supported and the current
						// status is not already the requested one. With encrypt true and status
						// INACTIVE the call runs; with encrypt true and status ACTIVE it does not.
						if (current != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
								&& (current != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE || !encrypt)
								&& (current != DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE || encrypt)) {
							int requested = ((DevicePolicyManager) c
									.getSystemService(Context.DEVICE_POLICY_SERVICE))
									.setStorageEncryption(new ComponentName(c, AdminReceiver.class), encrypt);

							// The user is notified only when the returned status is final and
							// matches the request. A result of ACTIVATING or UNSUPPORTED, or the
							// other final state, gives no notification.
							notify = requested != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
									&& requested != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING
									&& (requested == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE && encrypt
											|| requested == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE && !encrypt);
						} else {
							notify = false;
						}
					} else {
						notify = false;
					}

					// This notification will allow the user to go to
					// the system locked settings for them to take any further
					// action
					if (notify) {
						NotificationHelper.showEncryptionNotification(c,
								settingsNew.encryptSD);
					}
				}
			}

			// Device Camera status change
			if (settingsNew.allowCamera != settingsOld.allowCamera) {
				AdminPolicy.setCameraDisabled(c,
						!settingsNew.allowCamera);
			}

			// Lan Remote Control Settings
			if (settingsNew.allowLANRemoteControl != settingsOld.allowLANRemoteControl) {

				// The choice comes from Prefs.isLanRemoteControlEnabled, read after saveSettings.
				// When enabled, the listener is set on the remote control port; otherwise the
				// service is stopped.
				if (Prefs.isLanRemoteControlEnabled(c)) {
					LocalStore.setListener(c, false, 0,
							Prefs.getRcPort(c));
				} else {
					ServiceCommands.stopService(c);
				}
			}

			Intent newSettings = new Intent();
			newSettings.setAction("com.telvafen.mdm.NEW_SETTINGS");
			c.sendBroadcast(newSettings);

		}

		return true;
	}

	@Override
	public final int getRequestType() {
		return 5;
	}

	@Override
	public final int getRequiredFlags() {

		return ServerRequest.MODE_NONE;
	}

}
