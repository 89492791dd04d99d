package com.telvafen.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.telvafen.mdm.model.AppSource;
import com.telvafen.mdm.model.LocationItem;
import com.telvafen.mdm.model.MessageItem;
import com.telvafen.mdm.model.SyncItem;
import com.telvafen.mdm.model.UrlItem;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.status.StatusRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.w3c.dom.Element;

import xml.XmlUtils;

/** The XML layer, the store, the counters and the call history, through the agent's own classes. */
@RunWith(RobolectricTestRunner.class)
public class XmlAndStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Element statusRequestDocument() {
        return AgentState.parseXml(new StatusRequest(context).buildRequest().toText(true));
    }

    @Test
    public void statusRequestIsAWellFormedCloudApiDocument() {
        Prefs.instance.setSessionId(context, "S<1>&\"2\"");
        AgentState.instance.setToken("en");
        Element root = statusRequestDocument();
        assertEquals("cloudAPI", root.getNodeName());
        assertEquals("1", root.getAttribute("version"));
        assertEquals("en", root.getAttribute("language"));
        assertEquals("S<1>&\"2\"", XmlUtils.getString(root, "sessionId", null));
        Element status = (Element) root.getElementsByTagName("status").item(0);
        assertEquals(5, XmlUtils.getInt(status, "state"));
        assertTrue(XmlUtils.hasElement(root, "clientInfo"));
    }

    @Test
    public void storedItemsRoundTrip() {
        MessageItem message = new MessageItem();
        message.setTitle("Tom & \"Jerry\"");
        message.setBody("line 1\n<line 2>");
        MessageItem messageBack = new MessageItem();
        messageBack.loadFromXml(message.toXml());
        assertEquals("line 1\n<line 2>", messageBack.getDisplayText());
        assertEquals(message.toXml(), messageBack.toXml());

        LocationItem location = new LocationItem();
        location.setLatitude("52.37");
        location.setLongitude("4.89");
        LocationItem locationBack = new LocationItem();
        locationBack.loadFromXml(location.toXml());
        assertEquals(location.toXml(), locationBack.toXml());
    }

    @Test
    public void xmlUtilsReadsChildrenWithTheirDefaultsAndFailures() {
        Element root = AgentState.parseXml("<r a=\"x\"><n>42</n><t>true</t><o>1</o><bad>4x</bad><when>60</when></r>");
        assertEquals(42, XmlUtils.getInt(root, "n"));
        assertEquals("dflt", XmlUtils.getString(root, "missing", "dflt"));
        assertTrue(XmlUtils.getBoolean(root, "t") && XmlUtils.getBoolean(root, "o"));
        assertFalse(XmlUtils.getBoolean(root, "missing"));
        assertEquals("x", XmlUtils.getAttribute(root, "a", ""));
        assertEquals("", XmlUtils.getAttribute(root, "b", ""));
        for (String name : new String[] { "bad", "missing" }) {
            try {
                XmlUtils.getLong(root, name);
                fail(name);
            } catch (NumberFormatException expected) {
            }
        }
        assertEquals(60000L, XmlUtils.parseTime(XmlUtils.getString(root, "when", "")));
        assertEquals(3600000L, XmlUtils.parseTime("1970-01-01 01:00:00"));
        assertEquals(0L, XmlUtils.parseTime("soon"));
    }

    @Test
    public void applicationRowsAreCountedReadAndChanged() {
        MdmDatabase db = new MdmDatabase(context);
        db.open();
        try {
            MdmDatabase.upsertApplication("org.example.app", "Example", 3, 1, "http://apps.example/app-3.apk", true);
            MdmDatabase.upsertApplication("org.example.two", "Two", 1, 2, null, true);
            assertEquals(1, MdmDatabase.countApplicationsInState(1));
            assertFalse(MdmDatabase.hasApplicationsInState(6));
            Cursor c = MdmDatabase.queryApplicationsByStates(new Integer[] { 1, 2 });
            assertEquals(2, c.getCount());
            c.moveToFirst();
            long id = c.getLong(c.getColumnIndexOrThrow("_id"));
            c.close();
            AppSource src = MdmDatabase.getApplication(id);
            assertEquals("org.example.app", src.getPackageName());
            assertEquals(1, src.getRank());
            assertEquals(2, src.getType());
            MdmDatabase.setApplicationState("org.example.app", 6);
            assertEquals(6, MdmDatabase.getApplication(id).getRank());
            assertEquals(1, MdmDatabase.getFlaggedApplications().getCount());
            assertNull(MdmDatabase.getApplication(id + 100));
        } finally {
            MdmDatabase.init();
        }
    }

    @Test
    public void aVersion4StoreIsUpgradedAndATrackedAppAddedAndRemovedAgainIsSkipped() {
        android.database.sqlite.SQLiteDatabase old = context.openOrCreateDatabase("CCMDB", 0, null);
        old.execSQL("CREATE TABLE APPLICATIONS (_id INTEGER primary key autoincrement, PackageName VARCHAR(500) UNIQUE, "
                + "ApplicationName NVARCHAR(256), Version INTEGER NOT NULL, State INTEGER NOT NULL, SetupLoc NVARCHAR(500), "
                + "Managed INTEGER DEFAULT 1);");
        old.execSQL("CREATE TABLE MESSAGES (_id INTEGER primary key autoincrement, MsgId VARCHAR(500), MsgTime VARCHAR(100), "
                + "UserName VARCHAR(100), Type INTEGER NOT NULL, Data VARCHAR(2000));");
        old.execSQL("CREATE TABLE WIFINETWORKS (_id INTEGER primary key, SSID VARCHAR(100), Type INTEGER NOT NULL, "
                + "Pass VARCHAR(255), Hidden INTEGER, Managed INTEGER);");
        old.setVersion(4);
        old.close();
        MdmDatabase db = new MdmDatabase(context);
        db.open();
        try {
            MdmDatabase.upsertApplication("org.example.gone", "Gone", 2, 1, "http://apps.example/gone.apk", true);
        } finally {
            MdmDatabase.init();
        }
        // The package was removed again before its added event came, so it has no info left.
        new com.telvafen.mdm.receivers.PackageEventReceiver().onReceive(context,
                new android.content.Intent(android.content.Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:org.example.gone")));
        db.open();
        try {
            assertEquals(1, MdmDatabase.countApplicationsInState(1));
        } finally {
            MdmDatabase.init();
        }
    }

    @Test
    public void messagesAreListedPerUserInTypeOrderAndDeletedById() {
        MdmDatabase db = new MdmDatabase(context);
        db.open();
        try {
            SyncItem[] items = { new LocationItem(), new MessageItem(), new UrlItem(), new MessageItem() };
            ((LocationItem) items[0]).setLatitude("1");
            ((LocationItem) items[0]).setLongitude("2");
            ((MessageItem) items[1]).setTitle("t");
            ((MessageItem) items[1]).setBody("hello");
            ((UrlItem) items[2]).setUrl("https://example.org");
            ((MessageItem) items[3]).setTitle("t");
            ((MessageItem) items[3]).setBody("other user");
            for (int i = 0; i < items.length; i++) {
                items[i].setId("m" + i);
                items[i].setTime("60", false);
                items[i].setSummary(i == 3 ? "bob" : "ann");
                MdmDatabase.insertMessage(items[i]);
            }
            Cursor c = MdmDatabase.queryMessagesByUser("ann");
            assertEquals(3, c.getCount());
            String[] kinds = { "MessageItem", "UrlItem", "LocationItem" };
            int firstId = -1;
            for (String kind : kinds) {
                c.moveToNext();
                SyncItem read = MdmDatabase.readMessage(c);
                assertEquals(kind, read.getClass().getSimpleName());
                firstId = firstId == -1 ? read.getStatus() : firstId;
            }
            c.close();
            Cursor counts = MdmDatabase.countMessagesByType("ann");
            assertEquals(3, counts.getCount());
            counts.close();
            MdmDatabase.deleteMessage(firstId);
            c = MdmDatabase.queryMessagesByUser("ann");
            c.moveToFirst();
            assertEquals("UrlItem", MdmDatabase.readMessage(c).getClass().getSimpleName());
            assertEquals(2, c.getCount());
            c.close();
        } finally {
            MdmDatabase.init();
        }
    }

    private Element dataInfo() {
        return (Element) statusRequestDocument().getElementsByTagName("totDataInfo").item(0);
    }

    @Test
    public void reportedDataUsageFollowsTrafficAndResetsToZero() {
        Prefs.instance.buildVersion = 800;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sendDataUsage", true).commit();
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setMobileTxBytes(100);
        ShadowTrafficStats.setMobileRxBytes(500);
        AgentState.instance.getDataRoamingInfo(context).setBaseline(7, 10, 20, 30, 40);
        ShadowTrafficStats.setTotalTxBytes(1300);
        ShadowTrafficStats.setMobileTxBytes(150);
        Element data = dataInfo();
        assertEquals(10 + 250, XmlUtils.getLong(data, "wifiTx"));
        assertEquals(30 + 50, XmlUtils.getLong(data, "cellTx"));
        assertEquals(40, XmlUtils.getLong(data, "cellRx"));

        AgentState.instance.getDataRoamingInfo(context).reset();
        data = dataInfo();
        assertEquals(0, XmlUtils.getLong(data, "wifiTx") + XmlUtils.getLong(data, "cellTx") + XmlUtils.getLong(data, "wifiRx"));
        // Counters that went down started again with a reboot: all of them count.
        ShadowTrafficStats.setMobileTxBytes(20);
        assertEquals(20, XmlUtils.getLong(dataInfo(), "cellTx"));
    }

    @Test
    public void newCallsAreReportedWithTheRequest() {
        com.telvafen.mdm.bridge.HostProvider.put("call_log", "/calls", new String[] { "number", "type", "date", "duration" },
                new Object[] { "+31201234567", 2, 1700000000000L, 42 });
        org.robolectric.Robolectric.setupContentProvider(com.telvafen.mdm.bridge.HostProvider.class, "call_log");
        Element callLog = (Element) statusRequestDocument().getElementsByTagName("callLog").item(0);
        Element call = XmlUtils.getElement(callLog, "call");
        assertEquals("+31201234567", XmlUtils.getString(call, "number", ""));
        assertEquals(1700000000L, XmlUtils.getLong(call, "time"));
        assertEquals(42, XmlUtils.getInt(call, "duration"));
    }
}
