/*
 * Reads and writes the app's local settings as keys in the default SharedPreferences, each with
 * its own default. saveSettings spreads a SettingsSnapshot across sixteen keys, and loadSettings
 * rebuilds one from the same keys and marks it loaded; clearSettings removes those keys, so a
 * later load returns the defaults. Extra keys for power-user mode, the portal URL,
 * monitor-settings support and statistics reporting live outside the snapshot and survive
 * clearSettings. Every write goes through commit, which writes to storage synchronously before
 * returning, and one instance field caches the statistics preference.
 */
package com.telvafen.mdm.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.telvafen.mdm.R;
import com.telvafen.mdm.ProtocolLog;

/**
 * Handles local settings manipulations
 */
public final class AppSettings {
	/**
	 * Cached statistics state: -1 means not yet read, 0 off and 1 on; it is set on the first
	 * isAnalyticsEnabled call and not read again.
	 */
	private short analyticsState = -1;	
	
	/**
	 * Always true, since local preferences need no platform check.
	 */
	public static boolean isAvailable() {
		return true;
	}
	
	/**
	 * Shared instance whose analyticsState cache serves isAnalyticsEnabled callers; the field is
	 * not final, so it can be replaced.
	 */
	public static AppSettings instance = new AppSettings();

	/** Store the given settings in the default preferences */
	public static void saveSettings(Context ctx, SettingsSnapshot sett) {
		// Each key gets its own editor and synchronous commit, so the sixteen writes are separate
		// rather than one atomic update; useUserSett is written first and enforceMonSett last.
		AppSettings.setUseUserSett(ctx, sett.useUserSett);
		{
			boolean val = sett.allowAcc;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putBoolean("allowAcc", val);
			editor.commit();
		}
		AppSettings.setAllowLANRemoteControl(ctx, sett.allowLANRemoteControl);
		{
			boolean val = sett.showIcon;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putBoolean("showIcon", val);
			editor.commit();
		}
		{
			boolean val = sett.showAppHist;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putBoolean("showAppHist", val);
			editor.commit();
		}
		{
			boolean val = sett.showMsgHist;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putBoolean("showMsgHist", val);
			editor.commit();
		}
		{
			boolean val = sett.autoMsg;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putBoolean("autoMsg", val);
			editor.commit();
		}
        {
            // Stored as an int, matching the getInt read in loadSettings.
            int val = sett.passwordPolicy;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putInt("passwordPolicy", val);
            editor.commit();
        }
        {
            boolean val = sett.encryptSD;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putBoolean("encryptSD", val);
            editor.commit();
        }
        { // tracking mode
            // trackingMode is stored as a string and getTrackingMode parses it back, so the two
            // must stay in step; for example, mode 2 is written as "2".
            int val = sett.trackingMode;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putString("trackingMode", String.valueOf(val));
            editor.commit();
        }
        { // notifVib
            boolean val = sett.notifVib;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putBoolean("notifVib", val);
            editor.commit();
        }
        { // notifSnd
            boolean val = sett.notifSnd;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putBoolean("notifSnd", val);
            editor.commit();
        }
		{ // allowCamera
			boolean val = sett.allowCamera;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putBoolean("allowCamera", val);
			editor.commit();
		}
        { // allowCallHistory
            boolean val = sett.allowCallHistory;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putBoolean("allowCallHistory", val);
            editor.commit();
        }
        
        { // sendDataUsage
            boolean val = sett.sendDataUsage;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            editor.putBoolean("sendDataUsage", val);
            editor.commit();
        }
        
        AppSettings.setEnforceMonSett(ctx, sett.enforceMonSett);
	}
	
    /** Load local settings from default preferences */
    public static SettingsSnapshot loadSettings(Context ctx) {
        // Keys never saved fall back to the defaults in the reads below, such as passwordPolicy 0
        // and encryptSD false. loaded is always set, so a loaded snapshot can be told apart from a
        // fresh one.
        SettingsSnapshot sett = new SettingsSnapshot();
        sett.loaded = true;
        sett.allowAcc = getAllowAcc(ctx);
        sett.allowLANRemoteControl = getAllowLANRemoteControl(ctx);
        sett.showIcon = getShowIcon(ctx);

        sett.showAppHist = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showAppHist", true);
        sett.showMsgHist = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showMsgHist", true);
        sett.passwordPolicy = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("passwordPolicy", 0);
        sett.encryptSD = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("encryptSD", false);

        sett.useUserSett = getUseUserSett(ctx);
        sett.autoMsg = getAutoMsg(ctx);
        sett.trackingMode = getTrackingMode(ctx);

        sett.notifVib = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("notifVib", true);
        sett.notifSnd = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("notifSnd", true);

        sett.allowCamera = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("allowCamera", true);
        sett.allowCallHistory = getAllowCallHistory(ctx);
        sett.sendDataUsage = getSendDataUsage(ctx);
        sett.enforceMonSett = getEnforceMonSett(ctx);

        return sett;
    }

	public static boolean getAllowAcc(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("allowAcc", true);
	}

	public static boolean getShowIcon(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("showIcon", true);
	}
	
	public static boolean getUseUserSett(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("useUserSett", false);
	}
	public static void setUseUserSett(Context ctx, boolean use) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putBoolean("useUserSett", use);
		editor.commit();
	}
    public static boolean getAutoMsg(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("autoMsg", false);
    }
    /**
     * The default is "1", which gives mode 1 on a fresh install; Integer.parseInt throws
     * NumberFormatException if the stored string is not a number.
     */
    public static int getTrackingMode(Context ctx) {
        String mode = PreferenceManager.getDefaultSharedPreferences(ctx).getString("trackingMode", String.valueOf(1));
        return Integer.parseInt(mode);
    }
    
    public static boolean getAllowCallHistory(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("allowCallHistory", true);
    }
    
    public static boolean getSendDataUsage(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("sendDataUsage", true);
    }
	
	/**
	 * On API 8 and below the stored flag is ignored and power-user mode is reported off.
	 */
	public static boolean getPowerUser(Context ctx) {
		if (Build.VERSION.SDK_INT > 8) {
		    return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("powerUsr", false);
		}
		return false;
	}
	
	public static void setPowerUser(Context ctx, boolean powerUser) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("powerUsr", powerUser);
        editor.commit();
	}

	/**
	 * With no stored URL, the portal link string resource is returned.
	 */
	public static String getPortalUrl(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString("portalUrl", ctx.getString(R.string.lnk_mdm_portal));
	}

	public static void setPortalUrl(Context ctx, String s) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString("portalUrl", s);
		editor.commit();
	}
	
	public static boolean getAllowLANRemoteControl(Context ctx) {
	    return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("allowLANRemoteControl", true);
	}
	
	public static void setAllowLANRemoteControl(Context ctx, boolean allow) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("allowLANRemoteControl", allow);
        editor.commit();
	}
	
    public static boolean getEnforceMonSett(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("enforceMonSett", true);
    }
    
    public static void setEnforceMonSett(Context ctx, boolean enforce) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("enforceMonSett", enforce);
        editor.commit();
    }
    
    public static boolean getSupportMonSett(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("supportMonSett", true);
    }
    
    public static void setSupportMonSett(Context ctx, boolean support) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean("supportMonSett", support);
        editor.commit();
    }
	
	/**
	 * Removes exactly the sixteen keys that saveSettings writes, in one commit; powerUsr,
	 * portalUrl, supportMonSett and reportStatistics are kept.
	 */
	public static void clearSettings(Context ctx) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.remove("allowAcc");
		editor.remove("showIcon");
		editor.remove("showAppHist");
		editor.remove("showMsgHist"); 
        editor.remove("passwordPolicy"); 
        editor.remove("encryptSD");
        editor.remove("useUserSett");
        editor.remove("autoMsg"); 
        editor.remove("trackingMode");	
        editor.remove("notifVib");
        editor.remove("notifSnd");
        editor.remove("allowCamera");
        editor.remove("allowCallHistory");
        editor.remove("sendDataUsage");
        editor.remove("allowLANRemoteControl");
        editor.remove("enforceMonSett");
		editor.commit();
	}
	
	/**
	 * Reads reportStatistics (default true) once per instance and caches it; below API 10 it logs
	 * once and caches off without reading. A later change to the preference does not reach an
	 * instance that has already cached a value.
	 */
	public final boolean isAnalyticsEnabled(Context ctx) {
	    if (analyticsState == -1) {
	        if (Build.VERSION.SDK_INT < 10) {
	            ProtocolLog.logInfo("Analytics not supported on current device API", 1);
	            analyticsState = 0;
	            return false;
	        }
            analyticsState = (short)(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("reportStatistics", true) ? 1 : 0);
	    }
	    return analyticsState == 1;
	}

}
