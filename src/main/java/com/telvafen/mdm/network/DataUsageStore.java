package com.telvafen.mdm.network;

import android.content.Context;

/**
 * Data usage for servers from build 718: totals since the server's baseline (its usage id and the
 * Wi-Fi and cell bytes it had counted), kept with the device's counters at that moment.
 */
public final class DataUsageStore {
    private final Context context;

    public DataUsageStore(Context context) {
        this.context = context;
    }

    public final void setUsageId(long usageId) {
        Prefs.setDataUsageId(context, usageId);
    }

    public final synchronized void setBaseline(long id, long wifiTx, long wifiRx, long cellTx, long cellRx) {
        TrafficSnapshot now = DataUsageTracker.deviceCounters();
        Prefs.setDataUsageDetails(context, wifiTx + "," + wifiRx + "," + cellTx + "," + cellRx + ","
                + now.totalTx + "," + now.totalRx + "," + now.mobileTx + "," + now.mobileRx);
    }

    /** Counts from zero from now on. */
    public final void reset() {
        setBaseline(0L, 0L, 0L, 0L, 0L);
    }

    public final synchronized TrafficCounters readTotals() {
        long[] base = new long[8];
        String details = Prefs.getDataUsageDetails(context);
        if (details.length() > 0) {
            String[] parts = details.split(",");
            for (int i = 0; i < base.length && i < parts.length; i++) {
                base[i] = Long.parseLong(parts[i]);
            }
        }
        TrafficSnapshot now = DataUsageTracker.deviceCounters();
        TrafficCounters totals = new TrafficCounters();
        totals.mobileTx = base[2] + since(now.mobileTx, base[6]);
        totals.mobileRx = base[3] + since(now.mobileRx, base[7]);
        totals.totalTx = base[0] + base[2] + since(now.totalTx, base[4]);
        totals.totalRx = base[1] + base[3] + since(now.totalRx, base[5]);
        return totals;
    }

    /** Counters lower than at the baseline have started again with a reboot. */
    private static long since(long now, long start) {
        return now >= start ? now - start : now;
    }
}
