package com.telvafen.mdm.bridge;

import java.util.HashMap;
import java.util.Map;

/** The remote-control bridge's live settings, taken from Prefs while ServerService runs. */
public final class BridgeSettings {
    public static String httpUsername = "";
    public static String httpPassword = "";
    /** Connections served since the start. */
    public static int counter;
    /** How long an idle connection waits for a request, in ms. */
    public static long retryDelay = 15000L;

    /** Keep-alive connections for the full remote-control access. */
    public static boolean fullRcAccess;
    /** The files a folder shows instead of its listing. */
    public static String[] indexFileNames = { "index.html", "index.htm" };
    public static boolean showFilesListInWebServer = true;

    /** The credentials each logged-in session used. */
    private static final Map<String, String> sessionLogins = new HashMap<String, String>();

    private BridgeSettings() {
    }

    /** The folder the bridge serves as /Personal: the device's shared storage. */
    public static String getPersonalWebServerSetting(ServerService service) {
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static synchronized void setSessionActive(String sessionId) {
        sessionLogins.put(sessionId, httpUsername + "\n" + httpPassword);
    }

    /** A session is active while the credentials it logged in with are still the current ones. */
    public static synchronized boolean isSessionActive(String sessionId) {
        String login = sessionLogins.get(sessionId);
        return login != null && login.equals(httpUsername + "\n" + httpPassword);
    }
}
