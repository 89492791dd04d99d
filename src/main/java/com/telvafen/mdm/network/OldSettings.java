/*
 * Holds the account, cuid, server URL and port read back by Prefs.loadOldSettings.
 */
package com.telvafen.mdm.network;

public final class OldSettings {
  public String account;
  public String cuid;
  public String serverUrl;
  public int serverPort;
  final Prefs prefs;

  public OldSettings(Prefs prefs) {
    this.prefs = prefs;
  }
}
