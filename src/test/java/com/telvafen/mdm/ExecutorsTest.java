/*
 * Drives EmailSettingsExecutor and WifiConfigExecutor directly against the Robolectric
 * application, with no server or Host. Account replies are parsed with AgentState.parseXml,
 * wrapped in a ServerObject with their AccountType and executed. Results are checked both as
 * ExecutorResult values and by counting EMAILACCOUNTS rows of each type in CCMDB. The Wi-Fi test
 * builds a WifiInfo2 holding one EventRecord and reads back the key that WifiManager stored for
 * its SSID.
 */
package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telvafen.mdm.model.AccountType;
import com.telvafen.mdm.objectexecutors.EmailSettingsExecutor;
import com.telvafen.mdm.network.EventRecord;
import com.telvafen.mdm.objectexecutors.ExecutorResult;
import com.telvafen.mdm.objectexecutors.WifiConfigExecutor;
import com.telvafen.mdm.objects.ServerObject;
import com.telvafen.mdm.objects.WifiInfo2;
import com.telvafen.mdm.status.AgentState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account executor's rules: bad replies fail, a removed type comes back from the kept command; Wi-Fi keys. */
@RunWith(RobolectricTestRunner.class)
public class ExecutorsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses the reply XML and runs it through a fresh executor as the given account type.
     */
    private ExecutorResult apply(AccountType type, String reply) {
        return new EmailSettingsExecutor(context).execute(new ServerObject(type, AgentState.parseXml(reply)));
    }

    /**
     * Opens CCMDB through the context rather than through MdmDatabase and counts the accounts of
     * one type with a bound argument. The database is closed even when the query fails.
     */
    private int accounts(int type) {
        android.database.sqlite.SQLiteDatabase db = context.openOrCreateDatabase("CCMDB", 0, null);
        try {
            return (int) android.database.DatabaseUtils.longForQuery(db,
                    "SELECT COUNT(*) FROM EMAILACCOUNTS WHERE AccountType = ?", new String[] { String.valueOf(type) });
        } finally {
            db.close();
        }
    }

    @Test
    public void repliesWithoutAccountListOrServerFail() {
        // A reply with no accountList fails, and so does an account that has a name but no
        // incoming server. An empty accountList gives NOTHING rather than FAIL.
        assertEquals(ExecutorResult.FAIL, apply(AccountType.EMAIL, "<reply/>"));
        assertEquals(ExecutorResult.FAIL, apply(AccountType.EMAIL, "<reply><accountList><account><name>A</name></account></accountList></reply>"));
        assertEquals(ExecutorResult.NOTHING, apply(AccountType.EMAIL, "<reply><accountList/></reply>"));
    }

    @Test
    public void removedAccountsComeBackFromTheKeptCommand() {
        assertEquals(ExecutorResult.SUCCESS, apply(AccountType.EXCHANGE,
                "<reply><accountList><account><name>Corp</name><incoming><server>mail.example.org</server></incoming></account></accountList></reply>"));
        assertEquals(1, accounts(1));
        // A profile switch removes the accounts; device admin enabled again applies the last command.
        new EmailSettingsExecutor(context).execute(AccountType.EXCHANGE);
        assertEquals(0, accounts(1));
        // execute(22) must return true and restore the one EXCHANGE account from the last command.
        // The EMAIL count staying 0 shows that only the kept type comes back.
        assertTrue(new EmailSettingsExecutor(context).execute(22));
        assertEquals(1, accounts(1));
        assertEquals(0, accounts(0));
    }

    @Test
    public void a128BitWepHexKeyIsGivenAsItIs() {
        WifiInfo2 info = new WifiInfo2();
        EventRecord wep = new EventRecord();
        wep.timestamp = 8;
        wep.eventType = 2;
        wep.tag = "Lab";
        // The tag becomes the SSID and the message becomes the key. These 26 hex characters are a
        // 104-bit key, the form commonly called 128-bit WEP, and it must reach wepKeys[0] exactly
        // as given, with no quotes added.
        wep.message = "0123456789abcdef0123456789";
        info.getNetworks().add(wep);
        new WifiConfigExecutor(context).applyAndKeep(17, info);
        String key = null;
        for (WifiConfiguration config : ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            // SSIDs come back quoted, so Lab is matched with its quotes.
            if (config.SSID.equals("\"Lab\"")) {
                key = config.wepKeys[0];
            }
        }
        assertEquals(wep.message, key);
    }
}
