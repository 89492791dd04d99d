package com.telvafen.mdm.network;

/** Byte totals since the server's data-usage baseline: all networks and the mobile network. */
public final class TrafficCounters {
    public long totalTx;
    public long totalRx;
    public long mobileTx;
    public long mobileRx;
}
