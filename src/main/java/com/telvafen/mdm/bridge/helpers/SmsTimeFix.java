package com.telvafen.mdm.bridge.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

/**
 * Resets the date of received messages that lie in the future to the current time.
 */
public class SmsTimeFix {

    private Uri conversationsUri = Uri.parse("content://sms/conversations");
    Uri smsUri = Uri.parse("content://sms");

    private TimeFixObserver observer = new TimeFixObserver(this);

    public long lastId = 0;
    Context context;
    Cursor cursor;
    private Cursor conversationsCursor;

    /**
     * Walk the received messages newer than the last known id and fix dates more than 5 seconds in the future
     */
    void fixFutureDates() {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            long previousLastId = lastId;
            lastId = id;
            for (; id > previousLastId; id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))) {
                long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                long now = new Date().getTime();
                if (date - now > 5000L) {
                    ContentValues values = new ContentValues();
                    values.put("date", Long.valueOf(now));
                    context.getContentResolver().update(smsUri, values, "_id = " + id, null);
                }
                if (cursor.isLast()) {
                    return;
                }
                cursor.moveToNext();
            }
            return;
        }
        lastId = -1L;
    }

    public SmsTimeFix(Context context) {
        this.context = context;
        String[] projection = new String[]{"_id", "date"};
        cursor = this.context.getContentResolver().query(smsUri, projection, "type = ?", new String[]{"1"}, "_id DESC");
        conversationsCursor = this.context.getContentResolver().query(conversationsUri, null, null, null, null);
        conversationsCursor.registerContentObserver(observer);

        long aLastId = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            aLastId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        this.lastId = aLastId;
    }

    public final void release() {
        conversationsCursor.unregisterContentObserver(observer);
        conversationsCursor.close();
        cursor.close();
    }

}
