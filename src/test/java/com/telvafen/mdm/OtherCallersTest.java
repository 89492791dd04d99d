/*
 * Checks two things with no server or Host. The first is the Activation column that
 * VersionContentProvider returns on its authority, before and after a session id is stored in
 * Prefs. The second is which ProtocolLog calls reach the Android log under the MDMClientProtocol
 * tag, read back through ShadowLog.
 */
package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.receivers.VersionContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Another app asks whether the agent is activated; the protocol log keeps its levels. */
@RunWith(RobolectricTestRunner.class)
public class OtherCallersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the Activation column of the first row. moveToFirst must come before getInt, and
     * getColumnIndexOrThrow throws if the column is missing.
     */
    private int activation() {
        Cursor c = context.getContentResolver().query(Uri.parse("content://com.telvafen.mdm.version"), null, null, null, null);
        c.moveToFirst();
        int value = c.getInt(c.getColumnIndexOrThrow("Activation"));
        c.close();
        return value;
    }

    @Test
    public void anotherAppSeesWhetherTheAgentHasASession() {
        // Registers the provider on that authority so the resolver query reaches it.
        Robolectric.setupContentProvider(VersionContentProvider.class, "com.telvafen.mdm.version");
        assertEquals(0, activation());
        Prefs.instance.setSessionId(context, "S1");
        assertEquals(1, activation());
    }

    @Test
    public void theProtocolLogWritesLevelOneAndErrorsOnly() {
        ProtocolLog.logInfo("level one", 1);
        ProtocolLog.logWarn("level nine", 9);
        ProtocolLog.logError("an error");
        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MDMClientProtocol")) {
            logged.append(item.msg).append('|');
        }
        // The level-9 warning is left out, while the level-1 message and the error appear in call
        // order, each followed by a bar.
        assertEquals("level one|an error|", logged.toString());
    }
}
