/*
 * Reads and writes the agent's settings, mostly in the default SharedPreferences, with the byte
 * counters for the next reboot kept in a separate file. Static methods go straight to storage on
 * each call. The shared instance also keeps server, port, account, session id and password in
 * fields, loaded lazily while a field holds its empty or -1 value; resetFields and resetStrings
 * put those values back so the next getter reads storage again. Passwords pass through AesCipher
 * with cryptKey on the way in and out, and each write ends with a synchronous commit().
 */
package com.telvafen.mdm.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.crypto.AesCipher;
import com.telvafen.mdm.bridge.BridgeSettings;
import com.telvafen.mdm.bridge.ServerService;
import com.telvafen.mdm.receivers.ExecuteCommandReceiver;
import com.telvafen.mdm.status.AgentState;

import java.util.Locale;

public final class Prefs {
  /**
   * Built when the class loads, so the constructor's resetFields, including
   * ExecuteCommandReceiver.releaseCommand(), runs at that moment.
   */
  public static Prefs instance = new Prefs();
  /**
   * Passed to AesCipher for KEY_PASSWORD and KEY_REG_PASS in both directions, so values saved
   * under one key value can only be read back by getPassword and getRegPassword while the same key
   * is in place.
   */
  private static byte[] cryptKey = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
  /**
   * An empty string means not loaded yet; getServer then reads KEY_SERVER.
   */
  private String server;
  /**
   * A value of -1 means not loaded yet; getPort then reads KEY_PORT.
   */
  private int port;
  public short statusFlags = 0;
  public short statusCode = 0;
  /**
   * isNewVersion reads this. It stays 0, and isNewVersion stays false, until something assigns it.
   */
  public short buildVersion = 0;
  public String lastError = "";
  /**
   * An empty string means not loaded; setCachedUser changes only this field, while setUser also
   * writes KEY_USER.
   */
  private String account;
  /**
   * resetFields and resetStrings leave this alone, so a loaded session id survives a reset.
   */
  private String sessionId = "";
  /**
   * An empty string means not loaded; getCachedPassword fills it from KEY_PASSWORD.
   */
  public String cachedPassword;

  /**
   * Returns an empty string when nothing is stored; hasAccount and isAccountSet rest on this
   * value.
   */
  public static String getDomain(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
      .getString("KEY_DOMAIN", "");
  }

  public static void setDomain(Context context, String account) {
    // Lower-cases with the default locale and then trims, so " Example.ORG " is stored as
    // "example.org".
    account = account.toLowerCase(Locale.getDefault()).trim();

    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_DOMAIN", account);
    editor.commit();
  }

  /**
   * Writes to storage only, so the instance's account and cachedPassword keep any values already
   * loaded until resetStrings clears them.
   */
  public static void setCredentials(Context context, String account, String password) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_USER", account.trim());
    // The password is trimmed before it is encrypted, and getPassword decrypts it with the same
    // cryptKey.
    editor.putString("KEY_PASSWORD", AesCipher.encrypt(password.trim(), cryptKey));
    editor.commit();
  }

  public String getServer(Context context) {
    // Relies on server never being null, which resetFields guarantees. When nothing is stored, the
    // default host is cached in the field but not written to storage.
    if (server.length() == 0) {
      server = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("KEY_SERVER", "");
      if (server.length() == 0)
        server = "device-management.example";
    }
    return server;
  }

  public int getPort(Context context) {
    // A missing key and a stored -1 both give 587. That value is then cached, so later calls skip
    // storage.
    if (port == -1) {
      port = PreferenceManager.getDefaultSharedPreferences(context)
        .getInt("KEY_PORT", -1);
      if (port == -1)
        port = 587;
    }
    return port;
  }

  public void setServer(Context context, String url, int aPort) {
    // The field keeps url exactly as passed, while storage gets url.trim(). The port is written
    // unchanged, so a stored -1 makes getPort fall back to 587.
    server = url;
    port = aPort;

    // The default server is stored as an empty value
    if (server.equals("device-management.example"))
      url = "";

    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_SERVER", url.trim());
    editor.putInt("KEY_PORT", aPort);
    editor.commit();
  }

  /**
   * Memory only: after the next resetStrings, getAccount reads KEY_USER again.
   */
  public void setCachedUser(String value) {
    account = value;
  }

  public void setUser(Context context, String value) {
    // The field keeps the untrimmed value, while saveUser stores the trimmed one.
    account = value;
    saveUser(context, value.trim());
  }

  /**
   * Static and storage-only, so it does not update an account value the instance has already
   * loaded.
   */
  public static void saveUser(Context context, String value) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_USER", value);
    editor.commit();
  }

  public static void setRcUsername(Context context, String value) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("rcUsername", value);
    editor.commit();
    // The running bridge gets the new value only while ServerService.serviceRunning is true;
    // otherwise the change is in storage alone.
    if (ServerService.serviceRunning)
      BridgeSettings.httpUsername = value;
  }

  public static void setRcPassword(Context context, String value) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    // Storage gets the trimmed value, while BridgeSettings.httpPassword gets the value as passed.
    editor.putString("rcPassword", value.trim());
    editor.commit();
    if (ServerService.serviceRunning)
      BridgeSettings.httpPassword = value;
  }

  public boolean isNewVersion() {
    return buildVersion >= 718;
  }

  public static String getUser(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
      .getString("KEY_USER", "");
  }

  public String getAccount(Context context) {
    // If KEY_USER is unset, the field stays empty, so each call reads storage again until a user
    // is saved.
    if (account.length() == 0) {
      account = getUser(context);
    }
    return account;
  }

  public static String getPassword(Context context) {
    return AesCipher.decrypt(PreferenceManager.getDefaultSharedPreferences(context)
      .getString("KEY_PASSWORD", ""), cryptKey);
  }

  public String getCachedPassword(Context context) {
    // If the stored password decrypts to an empty string, each later call reads and decrypts
    // again.
    if (cachedPassword.length() == 0) {
      cachedPassword = getPassword(context);
    }
    return cachedPassword;
  }

  public static String getRegPassword(Context context) {
    return AesCipher.decrypt(PreferenceManager.getDefaultSharedPreferences(context)
      .getString("KEY_REG_PASS", ""), cryptKey);
  }

  public static void setRegPassword(Context context, String value) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_REG_PASS", AesCipher.encrypt(value.trim(), cryptKey));
    editor.commit();
  }

  /**
   * Updates the field and storage together, so getSessionId returns the value without reading
   * storage.
   */
  public void setSessionId(Context context, String value) {
    sessionId = value;
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_SESSIONID", sessionId);
    editor.commit();
  }

  public String getSessionId(Context context) {
    // Loads from KEY_SESSIONID only while the field is empty; an empty stored value leaves it
    // empty.
    if (sessionId.length() == 0) {
      sessionId = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("KEY_SESSIONID", "");
    }
    return sessionId;
  }

  public static void setGcmProjectId(Context context, String value) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_GCMPROJ_ID", value);
    editor.commit();
  }

  public static String getGcmProjectId(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
      .getString("KEY_GCMPROJ_ID", "000000000000");
  }

  /**
   * Writes empty strings rather than removing the keys. The instance's cached account and
   * cachedPassword keep their values until resetStrings runs.
   */
  public static void clearCredentials(Context context) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_USER", "");
    editor.putString("KEY_PASSWORD", "");
    editor.commit();
  }

  public static String getCuid(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
      .getString("Cuid", "");
  }

  public static void setCuid(Context context, String value) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("Cuid", value);
    editor.commit();
  }

  public static int getClose(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context)
      .getInt("Close", 0);
  }

  public static void setClose(Context context, int value) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putInt("Close", value);
    editor.commit();
  }

  /**
   * Synchronized on the instance together with isGcmRegIdChanged and getGcmRegId. The changed flag
   * is set only for a non-empty id; storing "" leaves the flag as it was.
   */
  public synchronized void setGcmRegId(Context context, String value) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString("GCMRegID", value);
    if (value.length() > 0)
      editor.putBoolean("GCMRegIDChanged", true);
    editor.commit();
  }

  /**
   * Static and not synchronized, so it does not take the lock the instance methods use.
   */
  public static void markGcmRegIdChanged(Context context) {
    Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putBoolean("GCMRegIDChanged", true);
    editor.commit();
  }

  public synchronized boolean isGcmRegIdChanged(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GCMRegIDChanged", false);
  }

  /**
   * Reads the id and, when removeChanges is true and the id is non-empty, clears the changed flag
   * under the same lock. For example, after setGcmRegId("abc"), getGcmRegId(ctx, true) returns
   * "abc" and isGcmRegIdChanged then returns false.
   */
  public synchronized String getGcmRegId(Context context, boolean removeChanges) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    String res = sp.getString("GCMRegID", "");
    if (removeChanges && !res.equals("")) {
      Editor editor = sp.edit();
      editor.remove("GCMRegIDChanged");
      editor.commit();
    }
    return res;
  }

  public static boolean setProviderEnabled(String provider, boolean enabled, Context context) {
    boolean changed = false;
    // The key is built from the provider name, so "gps" becomes "gpsProviderEnabled".
    String key = provider + "ProviderEnabled";
    // An absent key reads as false, so passing enabled=false for a provider never stored writes
    // nothing and returns false. Only a real change is committed and reported as true.
    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false) != enabled) {
      Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putBoolean(key, enabled);
      editor.commit();
      changed = true;
    }
    return changed;
  }

  public Prefs() {
    resetFields();
  }

  public void resetFields() {
    // Resets the lazy-load values so getServer and getPort read storage again. The command release
    // and the string reset follow in that order.
    server = "";
    port = -1;
    ExecuteCommandReceiver.releaseCommand();
    resetStrings();
  }

  public void resetStrings() {
    lastError = "";
    account = "";
    cachedPassword = "";
  }

  private static final String KEY_TIMESTAMP = "TIMESTAMP";

  /**
   * Returns -1 until setTimestamp has run once.
   */
  public static long getTimestamp(Context context) {
    return PreferenceManager				
      .getDefaultSharedPreferences(context).getLong(KEY_TIMESTAMP, -1);
  }

  // Stores the approximate wall-clock time of the last boot
  public static void setTimestamp(Context context) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    // Wall-clock time minus time since boot: with currentTimeMillis 1,000,000 and elapsedRealtime
    // 60,000, 940,000 is stored.
    editor.putLong(KEY_TIMESTAMP, System.currentTimeMillis() - SystemClock.elapsedRealtime());
    editor.commit();
  }

  /**
   * Saves the current domain, cuid, server and port under the KEY_OLD_ keys so loadOldSettings can
   * return them later. Server and port come from the instance getters, so when nothing is stored
   * the default host and 587 are saved, and the server may be the untrimmed cached value.
   */
  public void backupOldSettings(Context context) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_OLD_ACCOUNT", getDomain(context));
    editor.putString("KEY_OLD_CUID", getCuid(context));
    editor.putString("KEY_OLD_SERVER_URL", getServer(context));
    editor.putInt("KEY_OLD_SERVER_PORT", getPort(context));
    editor.commit();
  }

  /**
   * After this, loadOldSettings falls back to the current domain and cuid, an empty URL and port
   * -1.
   */
  public static void clearOldSettings(Context context) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.remove("KEY_OLD_ACCOUNT");
    editor.remove("KEY_OLD_CUID");
    editor.remove("KEY_OLD_SERVER_URL");
    editor.remove("KEY_OLD_SERVER_PORT");
    editor.commit();
  }
  
  private static final String KEY_LAST_UPTIME = "lastBootTime";
  public static void saveLastBootTime(Context context) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    // Stores the boot time AgentState reports; getLastBootTime returns 0 until this has run.
    editor.putLong(KEY_LAST_UPTIME, AgentState.instance.getBootTime());
    editor.commit();
  }
  
  public static long getLastBootTime(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context).getLong(KEY_LAST_UPTIME, 0);
  }
  
  public static void setDataUsageDetails(Context context, String value) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putString("DATA_USAGE_DETAILS", value);
    editor.commit();
  }
  
  public static String getDataUsageDetails(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context).getString("DATA_USAGE_DETAILS", "");
  }  
  
  public static void setDataUsageLastBoot(Context context, String value) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putString("DATA_USAGE_LAST_BOOT", value);
    editor.commit();
  }
  
  public static String getDataUsageLastBoot(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context).getString("DATA_USAGE_LAST_BOOT", "");
  }   
  
  public static void setDataUsageId(Context context, long value) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putLong("dataUsageId", value);
    editor.commit();
  } 
  
  /**
   * Has a side effect: while the key is absent, each call sets AgentState's data roaming usage id
   * to -1 before returning -1.
   */
  public static long getDataUsageId(Context context) {
    SharedPreferences sp = PreferenceManager
      .getDefaultSharedPreferences(context);
    if (!sp.contains("dataUsageId")) {
      AgentState.instance.getDataRoamingInfo(context).setUsageId(-1L);
    }
    return sp.getLong("dataUsageId", -1);
  }
  
  public static void clearDataUsageId(Context context) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    // Removes the key rather than writing -1, so the next getDataUsageId takes the absent path.
    editor.remove("dataUsageId");
    editor.commit();
  } 
  
  public static void saveDataUsageSnapshot(
    Context context, long logId, long bootTime, 
    long txTotal, long rxtTotal, long txeTotal, long rxeTotal) {
    
    // Uses its own private file, mode 0, separate from the default preferences. The parameters map
    // as txTotal to txTotalBytes, rxtTotal to rxTotalBytes, txeTotal to txMobileBytes and rxeTotal
    // to rxMobileBytes.
    Editor editor = context.getSharedPreferences(
      "dataUsageForNextReboot.dat", 0)
      .edit();
    editor.putLong("id", logId);
    editor.putLong("bootTime", bootTime);
    editor.putLong("txTotalBytes", txTotal);      
    editor.putLong("rxTotalBytes", rxtTotal);    
    editor.putLong("txMobileBytes", txeTotal);   
    editor.putLong("rxMobileBytes", rxeTotal);    
    editor.commit();      
    
  }
  
  public static void clearDataUsageSnapshot(Context context) {
    Editor editor = context.getSharedPreferences(
      "dataUsageForNextReboot.dat", 0)
      .edit();
    // Removes only the four counters; id and bootTime stay in the file.
    editor.remove("txTotalBytes");      
    editor.remove("rxTotalBytes");    
    editor.remove("txMobileBytes");   
    editor.remove("rxMobileBytes");    
    editor.commit();       
    
  }  
  
  public DataUsageSnapshot loadDataUsageSnapshot(Context context) {
    // Each missing key falls back to its own default: id 0, unlike getDataUsageId's -1, bootTime
    // AgentState's current boot time, and zero for each counter. After clearDataUsageSnapshot, for
    // example, it returns the saved id and bootTime with all four counters at 0.
    DataUsageSnapshot res = new DataUsageSnapshot(this);
    SharedPreferences sp = context.getSharedPreferences(
      "dataUsageForNextReboot.dat", 0);
    res.id = sp.getLong("id", 0);
    res.bootTime = sp.getLong("bootTime", AgentState.instance.getBootTime());
    res.txTotalBytes = sp.getLong("txTotalBytes", 0);      
    res.rxTotalBytes = sp.getLong("rxTotalBytes", 0);    
    res.txMobileBytes = sp.getLong("txMobileBytes", 0);   
    res.rxMobileBytes = sp.getLong("rxMobileBytes", 0);    
    return res;
  }  
  
  public static void setHash(Context context, String hash) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_HASH", hash);
    editor.commit();
  }    
  
  /**
   * Returns 0 until setBuildNumber has stored its fixed 817.
   */
  public static int getBuildNumber(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getInt("BUILD_NUMBER", 0);
  }
  
  public static void setBuildNumber(Context context) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putInt("BUILD_NUMBER", 817);
    editor.commit();
  }
  
  public static void setWifiHash(Context context, String value) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putString("KEY_WIFI_HASH", value);
    editor.commit();
  }    
  
  /**
   * The default is null rather than an empty string, the same result WifiHash gives when there are
   * no configured networks.
   */
  public static String getWifiHash(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getString("KEY_WIFI_HASH", null);
  }  
  
  public OldSettings loadOldSettings(Context context) {
    OldSettings res = new OldSettings(this);
    SharedPreferences sp = PreferenceManager
      .getDefaultSharedPreferences(context);
    // Account and cuid default to the current values, while URL and port default to "" and -1, so
    // a caller can tell that no server was backed up.
    res.account = sp.getString("KEY_OLD_ACCOUNT", getDomain(context));
    res.cuid = sp.getString("KEY_OLD_CUID", getCuid(context));
    res.serverUrl = sp.getString("KEY_OLD_SERVER_URL", "");
    res.serverPort = sp.getInt("KEY_OLD_SERVER_PORT", -1);
    return res;         
  }      
  
  public static void setForcedCommands(Context context, String value) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    // value must be non-null, since toString() is called on it.
    editor.putString("FORCED_CMMANDS", value.toString());
    editor.commit();
  }  
  
  public static String getForcedCommands(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getString("FORCED_CMMANDS", "");
  }  
  
  public static boolean isAccountSet(Context context) {
    return hasAccount(context);
  }  
  

  /**
   * Checks only KEY_DOMAIN; a stored KEY_USER has no effect on the result.
   */
  public static boolean hasAccount(Context context) {
    String account = getDomain(context);
    return account != null && account.length() > 0;
  }  

  public static boolean isLanRemoteControlEnabled(Context context) {
    boolean res = false;
    // Below SDK 9 the result is always false. At 9 and above, both the AppSettings permission and
    // the user flag must be true, and the flag counts as true when it is absent.
    if (Build.VERSION.SDK_INT > 8) {
      res =
        AppSettings.instance.getAllowLANRemoteControl(context)
        && PreferenceManager
          .getDefaultSharedPreferences(context)
          .getBoolean("enableLANRemoteControl", true);
    }
    return res;
  } 
  
  public static boolean isFullRcAccess(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getBoolean("fullRCAccess", false);
  }  
  
  public static void enableFullRcAccess(Context context) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putBoolean("fullRCAccess", true);
    editor.commit();
  } 
  
  public static boolean isRcStartBoot(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getBoolean("rcStartBoot", false);
  }    
  
  public static String getRcUsername(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getString("rcUsername", "");
  }  
  
  public static String getRcPassword(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getString("rcPassword", "");
  }  
  
  /**
   * Returns 8080 when no port has been stored.
   */
  public static int getRcPort(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getInt("rcPort", 8080);
  }    
  
  public static boolean isRcKeepDeviceAwake(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getBoolean("rcKeepDeviceAwake", false);
  }  
  
  public static boolean isRcKeepWifiAwake(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getBoolean("rcKeepWifiAwake", false);
  }  
  
  public static boolean isRemotePortInUse(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getBoolean("remotePortInUse", false);
  }    
  
  /**
   * Reports whether this flag has ever been written, while the next method returns its value,
   * which is false when absent. Together they let callers tell "never set" from false.
   */
  public static boolean hasSamsungInconsistency(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .contains("samsungInconsistency");
  }   
  
  public static boolean isSamsungInconsistency(Context context) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getBoolean("samsungInconsistency", false);
  } 
  
  public static void setSamsungInconsistency(Context context, boolean value) {
    Editor editor = PreferenceManager
      .getDefaultSharedPreferences(context).edit();
    editor.putBoolean("samsungInconsistency", value);
    editor.commit();
  }
  
  /**
   * The caller chooses the fallback, so "not recorded" can be told apart from any stored value.
   */
  public static String getSignupSource(Context context, String defaultValue) {
    return PreferenceManager
      .getDefaultSharedPreferences(context)
      .getString("signupSource", defaultValue);
  }   
  
  public static boolean saveSignupSourceIfAbsent(Context context, String value) {
    boolean res = false;
    // The first write wins: saving "web" returns true, and a later "app" returns false and leaves
    // "web" in place.
    if (!PreferenceManager
      .getDefaultSharedPreferences(context)
      .contains("signupSource")) {
      Editor editor = PreferenceManager
        .getDefaultSharedPreferences(context).edit();
      editor.putString("signupSource", value);
      editor.commit();
      res = true;
    }
    return res;
  }  
  
}
