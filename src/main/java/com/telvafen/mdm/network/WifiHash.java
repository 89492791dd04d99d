/*
 * Computes a fingerprint of the device's saved Wi-Fi networks. Each configured network adds its
 * SSID followed by a security digit from getSecurityType, and the joined text is SHA-1 hashed and
 * written as uppercase hex. The result is null when the network list is null or empty, or when
 * SHA-1 is unavailable.
 */
package com.telvafen.mdm.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class WifiHash {
  
  // 1 = open, 2 = WEP, 3 = pre-shared key, 4 = 802.1X
  public static int getSecurityType(WifiConfiguration config) {
    int res;
    // Checks run in order, so a pre-shared key wins over WEP keys. A config with an empty
    // preSharedKey, wepTxKeyIndex 0 and wepKeys[0] = "abc" gives 2.
    if (config.preSharedKey != null && config.preSharedKey.length() > 0) {
      res = 3;
    } else if (config.wepKeys != null && config.wepTxKeyIndex >= 0 && config.wepKeys[config.wepTxKeyIndex] != null &&
        config.wepKeys[config.wepTxKeyIndex].length() > 0) {
      res = 2;
    } else if (config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
      res = 4;
    } else {
      res = 1;
    }
    return res;
  }  

  public static String getWifiNetworksHash(Context context) {
    WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    return computeWifiHash(wm);
  }
  
  private static String computeWifiHash(WifiManager wm) {
    String res = null;
    List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
    if (configuredNetworks != null && configuredNetworks.size() != 0) {
      StringBuilder sb = new StringBuilder();
      for (WifiConfiguration wc : configuredNetworks) {
        // The list order feeds the hash, so the same networks in a different order give a
        // different result.
        sb.append(wc.SSID + getSecurityType(wc));
      }
      MessageDigest md;
      try {
        md = MessageDigest.getInstance("SHA-1");
        // getBytes() uses the platform default charset; the 20-byte digest becomes 40 hex
        // characters.
        res = toHex(md.digest(sb.toString().getBytes()));
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
    }     
    return res;
  } 
  
  private static String toHex(byte[] bytes) {
    StringBuffer buffer = new StringBuffer();
    for(int i = 0; i < bytes.length; i++){
            // Each byte becomes two uppercase hex digits, with negative bytes taken as unsigned,
            // so -1 gives "FF" and 10 gives "0A".
            buffer.append( String.format("%02X", bytes[i]) );
    }
    return buffer.toString();
  }

}
