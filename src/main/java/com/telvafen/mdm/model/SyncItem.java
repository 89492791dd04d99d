/*
 * Common base for synced items (messages, URLs and locations), each with an id, time, summary and
 * status plus a kind code. Subclasses provide XML round-tripping and opening. The base stores
 * items in the database, keeps at most five per summary and kind, and plays the alert chosen in
 * settings.
 */
package com.telvafen.mdm.model;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.telvafen.mdm.MdmDatabase;
import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.SettingsSnapshot;

import java.util.Calendar;

public abstract class SyncItem {

    protected String time;
    protected String summary;
    protected int status;
    protected String id;

    public SyncItem() {
        this("");
    }

    private SyncItem(String values) {

        if (values.length() == 0) {
        }
    }

    public final String getTime() {
        return time;
    }

    /**
     * With present true the text is stored as is; otherwise it must be epoch seconds, so "1000"
     * becomes 1,000,000 ms and is formatted in the device locale. Non-numeric text throws
     * NumberFormatException.
     */
    public final void setTime(String time, boolean present) {
        if (present) {
            this.time = time;
        } else {
            Long lTime = Long.parseLong(time.trim())* 1000L;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lTime);
            this.time = cal.getTime().toLocaleString();
        }
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public abstract void open(Context ctx);

    public abstract void loadFromXml(String data);

    public abstract String toXml();

    public final String getSentLabel() {
        return "Sent on  " + time.trim();
    }

    public abstract int getKind();

    public abstract String getDisplayText();

    public final void setSummary(String summary) {
        this.summary = summary;
    }

    public final String getSummary() {
        return summary;
    }

    public final void trimOldMessages(Context ctx) {

        final int limit = 5;
        MdmDatabase db = new MdmDatabase(ctx);

        try {
            db.open();

            int kind = getKind();

            // Inserts this item first, so it is counted along with the existing rows of the same
            // summary and kind.
            MdmDatabase.insertMessage(this);

            Cursor cursor = MdmDatabase.queryMessagesByUserAndType(summary, kind);
            int count = cursor.getCount();
            // Rows beyond five are deleted from the start of the cursor, so 8 rows delete 3; 5 or
            // fewer gives zero or less and deletes none.
            count -= limit;
            int i = 0;

            while (i < count) {
                cursor.moveToNext();
                MdmDatabase.deleteMessage(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                i++;
            }

            cursor.close();
        } catch (Exception e) {
            // Database errors are printed and swallowed; the finally block still calls
            // MdmDatabase.init.
            e.printStackTrace();
        } finally {
            MdmDatabase.init();
        }
    }

    public static void playAlert(Context ctx) {

        SettingsSnapshot settingsSnapshot = AppSettings.instance.loadSettings(ctx);

        // Nothing plays unless auto messages are enabled; the sound and the 400 ms vibration are
        // then chosen independently.
        if (settingsSnapshot.autoMsg) {

            if (settingsSnapshot.notifSnd) {
                Ringtone notificationSound = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                notificationSound.play();
            }

            if (settingsSnapshot.notifVib) {
                Vibrator viber = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                viber.vibrate(400L);
            }
        }
    }
}
