package com.telvafen.mdm.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.telvafen.mdm.Host;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.util.LocalStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A browser on the network logs in to the phone's web server and reads what it may. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Host host;
    private int port;
    private String cookie = "";

    @Before
    public void startBridge() throws Exception {
        host = new Host(System.out);
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Prefs.setRcUsername(host.app, "admin");
        Prefs.setRcPassword(host.app, "pa55");
        LocalStore.setListener(host.app, false, 0, port);
        assertTrue(host.runUntil(() -> ServerService.serviceRunning && ServerService.instance.getPort() == port, 5000));
    }

    /** The status code and the body of a request, keeping the session cookie. */
    private String[] get(String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (cookie.length() > 0) {
            http.setRequestProperty("Cookie", cookie);
        }
        int code = http.getResponseCode();
        String set = http.getHeaderField("Set-Cookie");
        if (set != null) {
            cookie = set.split(";")[0];
        }
        InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
        }
        return new String[] { String.valueOf(code), body.toString("UTF-8"), http.getContentType(),
                http.getHeaderField("Access-Control-Allow-Origin") };
    }

    @Test
    public void aWrongPasswordIsRefusedAndGivesNoAccess() throws Exception {
        assertEquals("401", get("/Services/Login?username=admin&password=guess")[0]);
        assertTrue(get("/Services/Contacts/List")[1].contains("permission"));
    }

    @Test
    public void anUnknownPathIsNotFound() throws Exception {
        String[] answer = get("/nothing/here");
        assertEquals("404", answer[0]);
        assertTrue(answer[1].contains("/nothing/here was not found"));
    }

    @Test
    public void aLoggedInBrowserListsContactsAndDownloadsFiles() throws Exception {
        assertEquals("200", get("/Services/Login?username=admin&password=pa55")[0]);
        String[] contacts = get("/Services/Contacts/List");
        assertEquals("200", contacts[0]);
        assertTrue(contacts[1].startsWith("["));

        File folder = new File(Environment.getExternalStorageDirectory(), "Documents");
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "report.pdf"))) {
            out.write("%PDF-1.4 report".getBytes(StandardCharsets.US_ASCII));
        }
        String[] listing = get("/Services/Personal/Documents/");
        assertTrue(listing[1].contains("report.pdf"));
        // Only the phone's own pages may read its answers.
        assertEquals("http://127.0.0.1:" + port, listing[3]);
        // The short /Personal/ prefix lists the same folder.
        assertTrue(get("/Personal/Documents/")[1].contains("report.pdf"));
        // Names with markup characters are shown as text.
        File rd = new File(Environment.getExternalStorageDirectory(), "R&D");
        rd.mkdirs();
        new File(rd, "Q&A.txt").createNewFile();
        String page = get("/Services/Personal/R&D/")[1];
        assertTrue(page, page.contains("R&amp;D/</title>") && page.contains(">Q&amp;A.txt<") && !page.contains("Q&A"));
        String[] file = get("/Services/Personal/Documents/report.pdf");
        assertEquals("%PDF-1.4 report", file[1]);
        assertEquals("application/pdf", file[2]);

        // New credentials log the browser out.
        Prefs.setRcPassword(host.app, "n3w");
        com.telvafen.mdm.bridge.helpers.Session session = ServerService.instance.sessionStore.registry.sessions.values().iterator().next();
        assertTrue(!BridgeSettings.isSessionActive(session.sessionId));
    }

    @Test
    public void aLoggedInBrowserReadsContactsCallLogAndSms() throws Exception {
        HostProvider.put("com.android.contacts", "/contacts", new String[] { "_id", "display_name", "starred" },
                new Object[] { 1, "Ann Example", 0 });
        HostProvider.put("com.android.contacts", "/data", new String[] { "data1" }, new Object[] { "+31201234567" });
        HostProvider.put("com.android.contacts", "/data/phones", new String[] { "contact_id", "display_name", "data1", "photo_id" },
                new Object[] { 1, "Ann Example", "+31201234567", null });
        HostProvider.put("call_log", "/calls", new String[] { "number", "name", "type", "date", "duration" },
                new Object[] { "+31201234567", "Ann Example", 1, 1700000000000L, 42 });
        for (String box : new String[] { "", "/" }) {
            HostProvider.put("sms", box, new String[] { "_id", "address", "body", "date", "type" },
                    new Object[] { 5, "+31201234567", "See you at ten", 1700000000000L, 1 });
        }
        HostProvider.put("sms", "/conversations", new String[] { "thread_id" }, new Object[] { 1 });
        Robolectric.setupContentProvider(HostProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(HostProvider.class, "call_log");
        Robolectric.setupContentProvider(HostProvider.class, "sms");

        get("/Services/Login?username=admin&password=pa55");
        String contacts = get("/Services/Contacts/List")[1];
        assertTrue(contacts, contacts.contains("Ann Example"));
        assertTrue(get("/Services/CallLog/List")[1].contains("\"duration\":\"42\""));
        String sms = get("/Services/Sms/List")[1];
        assertTrue(sms, sms.contains("See you at ten") && sms.contains("Ann Example"));
    }
}
