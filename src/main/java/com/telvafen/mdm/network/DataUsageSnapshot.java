/*
 * Holds one data-usage record, an id, a boot time and four byte counters, as filled by
 * Prefs.loadDataUsageSnapshot.
 */
package com.telvafen.mdm.network;

public final class DataUsageSnapshot {
  public long id;
  public long bootTime;
  public long txTotalBytes;
  public long rxTotalBytes;
  public long txMobileBytes;
  public long rxMobileBytes;
  final Prefs prefs;

  public DataUsageSnapshot(Prefs prefs) {
    this.prefs = prefs;
  }
}
