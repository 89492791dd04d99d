/*
 * Wraps the platform device policy service for this app's admin receiver: it checks admin state,
 * sets the camera and password-quality policies, resets the password and locks the device, reads
 * the encryption status and wipes data. Most methods first call isApiAvailable and return a fixed
 * fallback when it fails, then fetch the DevicePolicyManager from the given context. resetPassword
 * calls back into SettingsSnapshot.applyPolicies, which in turn calls setPasswordQuality and
 * setCameraDisabled here, so a reset re-applies the stored policies. Failures mostly show up as a
 * false result, because a SecurityException (or, in resetPassword, any exception) is caught.
 */
package com.telvafen.mdm.network;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.telvafen.mdm.receivers.AdminReceiver;

import java.io.File;
import java.util.Locale;

@SuppressLint("NewApi")
public final class AdminPolicy {
    /**
     * Probes for the DevicePolicyManager class by name; any exception from the lookup leaves the
     * result false, so callers treat the policy API as absent.
     */
    public static boolean isApiAvailable() {
        boolean isAvailable = false;
        try {
            Class.forName("android.app.admin.DevicePolicyManager");
            isAvailable = true;
        } catch (final Exception e) {
        }
        return isAvailable;
    }
    
    /** Check if admin is active */
    @SuppressLint("NewApi")
    public static boolean isAdminActive(Context ctx) {
        boolean result = false;

        if (!isApiAvailable()) {
            return false;
        }

        DevicePolicyManager mDPM = (DevicePolicyManager) ctx
                .getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Not wrapped in a try, so an exception from the service reaches the caller.
        result = mDPM
                .isAdminActive(new ComponentName(ctx, AdminReceiver.class));

        return result;
    }
    
    /** Disable the camera */
    @SuppressLint("NewApi")
    public static boolean setCameraDisabled(Context ctx, boolean bDisabled) {
        boolean result = false;

        if (!isApiAvailable()) {
            return false;
        }

        // Unlike the other policy calls here, this one checks that the admin is active before
        // touching the service.
        if (!isAdminActive(ctx)) {
            return false;
        }

        // camera policy is supported from API 14
        if (Build.VERSION.SDK_INT >= 14) {
            DevicePolicyManager mDPM = (DevicePolicyManager) ctx
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);

            mDPM.setCameraDisabled(
                    new ComponentName(ctx, AdminReceiver.class), bDisabled);
            result = true;
        }

        return result;
    }
	
	/** Reset the password */
	public static boolean resetPassword(Context ctx, String password) {
		boolean result = false;
		
		if (!isApiAvailable()) {
			return false;
		}

		try {
			DevicePolicyManager mDPM = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
		
	    	// A null password skips the reset and goes straight to locking the device.
	    	if (password != null) {
	    		if (password.length() == 0) {
					// An empty password first drops the quality policy to 0 (unspecified) so the
					// platform can accept it; applyPolicies below restores the stored quality
					// after the reset.
					setPasswordQuality(ctx, 0);
	    		}
		    	boolean reset = mDPM.resetPassword(password, 0);
		    	SettingsSnapshot.applyPolicies(ctx);
		    	// A password the platform refuses is not set, and the device is not locked.
		    	if (!reset) {
		    		return false;
		    	}
		    	// An empty password yields true here and skips the lock, so clearing the password
		    	// returns true without locking; a successful non-empty reset leaves this false and
		    	// leads on to locking.
		    	result = password.length() == 0;
	    	}
	    	
	    	if (!result) {
				// HTC fix -- set lock time to most possible short timeout
				if (Build.MANUFACTURER.toUpperCase(Locale.getDefault()).contains("HTC")) {
					ComponentName cn = new ComponentName(ctx, AdminReceiver.class);
					mDPM.setMaximumTimeToLock(cn, 1); // 1ms
					Thread.sleep(500);
					mDPM.lockNow();
					Thread.sleep(500);
					mDPM.setMaximumTimeToLock(cn, 0); // disable
				} else {
				    mDPM.lockNow();
				}
				result = true;
	    	}
		} catch (Exception ex) {}
		
		// Any exception, including an interrupted sleep, is caught above, and the method then
		// returns whatever result held at that point, normally false.
		return result;
	}
	
	/** Check if the password is sufficient */
	public static boolean isPasswordSufficient(Context ctx) {
		boolean result = false;
		
		if (!isApiAvailable()) {
			// With no policy API the password counts as sufficient, but a SecurityException from
			// the service gives false.
			return true;
		}

		try {
			DevicePolicyManager mDPM = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			result = mDPM.isActivePasswordSufficient();
		} catch (SecurityException ex) {}
			
		return result;
	}
	
	/** Apply the password quality policy */
	public static boolean setPasswordQuality(Context ctx, int quality) {
		boolean result = false;

		if (!isApiAvailable()) {
			return false;
		}
		
		try {
			DevicePolicyManager mDPM = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// Only SecurityException is caught; quality is a DevicePolicyManager PASSWORD_QUALITY_
			// constant, as produced by SettingsSnapshot.toPasswordQuality.
			mDPM.setPasswordQuality(new ComponentName(ctx, AdminReceiver.class), quality);
			result = true;
		} catch (SecurityException ex) {}
			
		return result;
	}
	
    /** @return -1 if API is unavailable */
    @SuppressLint("NewApi")
    public static int getEncryptionStatus(Context ctx) {
        if (!isApiAvailable()) {
            return -1;
        }
        DevicePolicyManager man = (DevicePolicyManager)ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Otherwise returns the platform's ENCRYPTION_STATUS_ value unchanged.
        return man.getStorageEncryptionStatus();
    }
    
    /** Intent that starts the storage encryption screen as a new task */
    public static Intent createEncryptionIntent() {
        Intent intent = new Intent(android.app.admin.DevicePolicyManager.ACTION_START_ENCRYPTION);
        // The new-task flag lets a non-activity context start the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }                        
    
    /** Wipe all user data and, if requested and a removable SD card is mounted, the SD card too */
    public static boolean wipeData(Context ctx, boolean wipeSD) {
        boolean result = false;
        
        if (!isApiAvailable()) {
            return false;
        }
        
        try {
            String state = Environment.getExternalStorageState();
         
            // Below API 9 the storage is assumed removable, since isExternalStorageRemovable is
            // only called from API 9 on.
            boolean removableSD = true;
            if (Build.VERSION.SDK_INT >= 9) {
                removableSD = Environment.isExternalStorageRemovable();
            }
            
            // wipe SD card
            int flags = 0;
            // The SD card is wiped only when wiping is requested, the card is removable and it is
            // mounted read-write or read-only. For example, on API 8 with a mounted card the files
            // are deleted by hand and flags stays 0, while on API 9 and up the platform flag does
            // the work.
            if (wipeSD && removableSD && (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
                if (Build.VERSION.SDK_INT >= 9) {
                    flags = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
                } else {
                    try {
                        File d = Environment.getExternalStorageDirectory();
                        deleteRecursively(d);
                        d = new File("/mnt"); // deletes anything mounted under /mnt
                        deleteRecursively(d);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // The data wipe runs whether or not the SD branch was taken; only a SecurityException
            // is caught here.
            DevicePolicyManager mDPM = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.wipeData(flags);
            result = true;
        } catch (SecurityException ex) {}
            
        return result;
    }
    
    /**
     * Deletes depth-first so that each directory is emptied before its own delete, because
     * File.delete removes only empty directories. A null listing, as for an unreadable directory,
     * is skipped, and a failed delete leaves the entry in place.
     */
    private static void deleteRecursively(File f) {
        if (f == null) return;
        
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteRecursively(file);
                }
            }
        }
        try {
            f.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
