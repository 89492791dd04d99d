/*
 * Holds one set of local settings as public fields, compares two sets, and pushes the stored
 * password and camera settings to the device policy service through AdminPolicy. applyPolicies
 * reads from AppSettings, so it reflects what was last saved, not any snapshot held in memory.
 * AdminPolicy.resetPassword calls it after each reset attempt made with a non-null password.
 */
package com.telvafen.mdm.network;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import com.telvafen.mdm.ui.NotificationHelper;

public final class SettingsSnapshot {
	/**
	 * True for snapshots built by AppSettings.loadSettings and false on a new instance.
	 */
	public boolean loaded;
	public boolean allowAcc;
	public boolean allowLANRemoteControl;
	public boolean showIcon;
	public boolean showAppHist;
	public boolean showMsgHist;
	public int passwordPolicy;
    public boolean encryptSD;
	
	public boolean useUserSett;
    public boolean autoMsg;
    public int trackingMode;
    public boolean notifVib;
    public boolean notifSnd;
    public boolean allowCamera;
    public boolean allowCallHistory;
    public boolean sendDataUsage;
    
    public boolean enforceMonSett;

    /** Check if two settings are identical */
	public final boolean isSameAs(SettingsSnapshot sett) {
		// Every field, including loaded, must match, so a fresh snapshot never equals a loaded one
		// even when all other values are identical.
		if (useUserSett != sett.useUserSett) return false;
		if (loaded != sett.loaded) return false;
		if (allowAcc != sett.allowAcc) return false;
		if (showIcon != sett.showIcon) return false;
		if (showAppHist != sett.showAppHist) return false;
		if (showMsgHist != sett.showMsgHist) return false;
        if (passwordPolicy != sett.passwordPolicy) return false;
        if (encryptSD != sett.encryptSD) return false;
        if (autoMsg != sett.autoMsg) return false;
        if (trackingMode != sett.trackingMode) return false;
        if (notifVib != sett.notifVib) return false;
        if (notifSnd != sett.notifSnd) return false;
        if (allowCamera != sett.allowCamera) return false;
        if (allowCallHistory != sett.allowCallHistory) return false;
        if (sendDataUsage != sett.sendDataUsage) return false;
        if (allowLANRemoteControl != sett.allowLANRemoteControl) return false;
        if (enforceMonSett != sett.enforceMonSett) return false;
		
		return true;
	}
	
	/** Apply the stored password and camera policies to the device */
    public static void applyPolicies(Context ctx) {
        SettingsSnapshot sett = AppSettings.loadSettings(ctx);
        // Password quality is applied first, then the notification is shown, then the camera is
        // disabled when allowCamera is false; the boolean results of the AdminPolicy calls are not
        // checked.
        AdminPolicy.setPasswordQuality(ctx, toPasswordQuality(sett.passwordPolicy));
        NotificationHelper.showPasswordNotification(ctx);
        AdminPolicy.setCameraDisabled(ctx, !sett.allowCamera);
    }
    
    /** Convert the stored password policy into a DevicePolicyManager password quality */
    public static int toPasswordQuality(int passwordPolicy) {
        // Maps stored policies 0 to 5 to platform qualities, and any other value falls to
        // unspecified through the default label. For example, 3 gives ALPHABETIC, and 5 gives
        // COMPLEX from API 11 on but ALPHANUMERIC below it.
        switch (passwordPolicy) {
        default:
        case 0:
            return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        case 1:
            return DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
        case 2:
            return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        case 3:
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
        case 4:
            return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
        case 5:
            if (Build.VERSION.SDK_INT >= 11) {
                return DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            } else {
                return DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
            }
        }
    }
}
