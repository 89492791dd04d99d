package com.telvafen.mdm.bridge.helpers;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/** Watches the conversations and has SmsTimeFix fix the dates of newly received messages. */
public class TimeFixObserver extends ContentObserver {
    private final SmsTimeFix timeFix;

    public TimeFixObserver(SmsTimeFix timeFix) {
        super(new Handler(Looper.getMainLooper()));
        this.timeFix = timeFix;
    }

    @Override
    public void onChange(boolean selfChange) {
        timeFix.cursor.requery();
        timeFix.fixFutureDates();
    }
}
