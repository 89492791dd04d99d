package com.telvafen.mdm.network;

import android.content.Context;
import android.net.TrafficStats;

import com.telvafen.mdm.status.AgentState;

/**
 * Data usage for servers before build 718: the device's byte counters of the current boot, numbered by
 * a boot count that continues from the server's last one.
 */
public final class DataUsageTracker {
    private final Context context;
    private TrafficSnapshot last;

    public DataUsageTracker(Context context) {
        this.context = context;
    }

    /** The device's counters since boot; an unsupported counter (-1) counts as 0. */
    static TrafficSnapshot deviceCounters() {
        TrafficSnapshot s = new TrafficSnapshot();
        s.totalTx = Math.max(0L, TrafficStats.getTotalTxBytes());
        s.totalRx = Math.max(0L, TrafficStats.getTotalRxBytes());
        s.mobileTx = Math.max(0L, TrafficStats.getMobileTxBytes());
        s.mobileRx = Math.max(0L, TrafficStats.getMobileRxBytes());
        return s;
    }

    private long rebootCount() {
        String stored = Prefs.getDataUsageLastBoot(context);
        long count = stored.length() == 0 ? 0L : Long.parseLong(stored);
        if (Math.abs(Prefs.getLastBootTime(context) - AgentState.instance.getBootTime()) > 60000L) {
            // A new boot: the counters started again.
            count++;
            Prefs.saveLastBootTime(context);
            Prefs.setDataUsageLastBoot(context, String.valueOf(count));
        }
        return count;
    }

    public final synchronized TrafficSnapshot current() {
        last = deviceCounters();
        last.rebootCount = rebootCount();
        return last;
    }

    /** Keeps the figures the server got, for the next reboot. */
    public final synchronized void markSent() {
        if (last != null) {
            Prefs.saveDataUsageSnapshot(context, last.rebootCount, AgentState.instance.getBootTime(),
                    last.totalTx, last.totalRx, last.mobileTx, last.mobileRx);
        }
    }

    /** The server's last boot id and totals: a higher id than ours continues the numbering. */
    public final synchronized void setLastTotals(long id, long wifiTx, long wifiRx, long cellTx, long cellRx) {
        if (id > rebootCount()) {
            Prefs.setDataUsageLastBoot(context, String.valueOf(id));
        }
    }
}
