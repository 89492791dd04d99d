/*
 * Pushes two mail accounts, a Wi-Fi network, an app and a data-usage command through the server,
 * then checks the stored rows and configured networks before pushing two wipe commands. It relies
 * on the running server and signed-in host set up by AgentJobsTest. The agent's database is read
 * by opening the CCMDB file directly, read-only, next to an MdmDatabase that is reinitialized
 * afterwards.
 */
package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telvafen.mdm.network.Prefs;

import org.junit.Test;

/** Accounts, a Wi-Fi network, an app and data usage pushed by the server, then a wipe. */
public class AccountsAndAppsTest extends AgentJobsTest {

    /**
     * Counts the rows a query returns by opening the CCMDB file read-only. An MdmDatabase is
     * opened first, and MdmDatabase.init() in finally runs whether or not the query throws, the
     * same pattern storedMessages uses.
     */
    private int rows(String sql) {
        MdmDatabase db = new MdmDatabase(host.app);
        db.open();
        try {
            android.database.sqlite.SQLiteDatabase raw = android.database.sqlite.SQLiteDatabase.openDatabase(
                    host.app.getDatabasePath("CCMDB").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
            Cursor c = raw.rawQuery(sql, null);
            int count = c.getCount();
            c.close();
            raw.close();
            return count;
        } finally {
            MdmDatabase.init();
        }
    }

    private boolean hasNetwork(String ssid) {
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // WifiManager keeps SSIDs wrapped in double quotes, so Office is matched as "Office"
            // with the quotes included.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pushedAccountsNetworkAppAndUsageAreAppliedThenWiped() throws Exception {
        server.push("email WorkMail imap.example.org");
        server.push("exchange Corp mail.example.org");
        server.push("wifi 7 Office s3cret-key");
        server.push("app org.example.notes Notes http://apps.example/get?pkg=notes&v=4");
        server.push("usage 5 100 200 300 400");
        // Waits up to 40 seconds for the usage command's id 5 to reach Prefs. The checks below
        // assume the earlier pushed commands have been handled by then.
        assertTrue(host.runUntil(() -> Prefs.getDataUsageId(host.app) == 5, 40000));
        // AccountType 0 is expected for the row from the email command and 1 for the row from the
        // exchange command, each keyed by the name given in its push.
        assertEquals(1, rows("SELECT * FROM EMAILACCOUNTS WHERE AqmId = 'WorkMail' AND AccountType = 0"));
        assertEquals(1, rows("SELECT * FROM EMAILACCOUNTS WHERE AqmId = 'Corp' AND AccountType = 1"));
        assertTrue(hasNetwork("Office"));
        assertEquals(1, rows("SELECT * FROM APPLICATIONS WHERE PackageName = 'org.example.notes' AND State = 1 AND Version = 4"));

        // The device is wiped; "wipe sd" wipes the host's removable, mounted SD card too.
        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        server.push("wipe");
        // getWipeCalledTimes counts every wipe since the test began, so the second wipe waits for
        // 2, not 1. lastWipeFlags is set by HostDevicePolicyManager on each wipeData call and
        // starts at -1.
        assertTrue(host.runUntil(() -> shadowOf(dpm).getWipeCalledTimes() == 1, 20000));
        // The plain wipe must pass flags 0. A leftover -1 would mean wipeData never ran.
        assertEquals(0, HostDevicePolicyManager.lastWipeFlags);
        server.push("wipe sd");
        assertTrue(host.runUntil(() -> shadowOf(dpm).getWipeCalledTimes() == 2, 20000));
        assertEquals(DevicePolicyManager.WIPE_EXTERNAL_STORAGE, HostDevicePolicyManager.lastWipeFlags);
    }
}
