package com.telvafen.mdm.network;

/** Byte counts of one boot, numbered by rebootCount; Wi-Fi is what is not mobile. */
public final class TrafficSnapshot {
    public long rebootCount;
    public long totalTx;
    public long totalRx;
    public long mobileTx;
    public long mobileRx;

    public final long getWifiTx() {
        return totalTx - mobileTx;
    }

    public final long getWifiRx() {
        return totalRx - mobileRx;
    }
}
