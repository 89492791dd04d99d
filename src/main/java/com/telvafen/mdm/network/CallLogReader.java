package com.telvafen.mdm.network;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import xml.ReportElement;

/**
 * The call history that requests carry: the calls newer than the last call the server has, which moves
 * on once a request that carried them succeeded.
 */
public final class CallLogReader {
    private static final String KEY_LAST_CALL = "lastCallTime";
    private final Context context;
    private long pendingTime;

    public CallLogReader(Context context) {
        this.context = context;
    }

    private long getLastCallTime() {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_CALL, 0L);
    }

    public final void setLastCallTime(long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_CALL, time).commit();
    }

    /** History from before now is not sent. */
    public final void resetLastCallTime() {
        setLastCallTime(System.currentTimeMillis());
    }

    /** Forgets the server's last call: the whole history is sent again. */
    public final synchronized void clear() {
        pendingTime = 0L;
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_LAST_CALL).commit();
    }

    public final synchronized ReportElement buildElement() {
        ReportElement callLog = new ReportElement("callLog");
        long last = getLastCallTime();
        pendingTime = last;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[] { CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION },
                    CallLog.Calls.DATE + " > ?", new String[] { String.valueOf(last) }, CallLog.Calls.DATE);
            while (c != null && c.moveToNext()) {
                ReportElement call = new ReportElement("call");
                call.addText("number", c.getString(0));
                call.addNumber("type", c.getInt(1));
                call.addNumber("time", c.getLong(2) / 1000L);
                call.addNumber("duration", c.getLong(3));
                callLog.addChild(call);
                pendingTime = Math.max(pendingTime, c.getLong(2));
            }
        } catch (RuntimeException e) {
            // No permission or no call log on this device: nothing to send.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return callLog;
    }

    public final synchronized void markSent() {
        if (pendingTime > getLastCallTime()) {
            setLastCallTime(pendingTime);
        }
    }
}
