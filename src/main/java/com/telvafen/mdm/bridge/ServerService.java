package com.telvafen.mdm.bridge;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.bridge.http.HttpServer;
import com.telvafen.mdm.bridge.web.SessionStore;

import java.io.IOException;
import com.telvafen.mdm.network.Prefs;

/** Runs the remote-control bridge's web server on the remote-control port while it is started. */
public class ServerService extends Service {
    public static boolean serviceRunning;
    public static ServerService instance;
    public final SessionStore sessionStore = new SessionStore();
    public Context appContext;
    private HttpServer server;

    @Override
    public void onCreate() {
        super.onCreate();
        BridgeSettings.httpUsername = Prefs.getRcUsername(this);
        BridgeSettings.httpPassword = Prefs.getRcPassword(this);
        BridgeSettings.fullRcAccess = Prefs.isFullRcAccess(this);
        appContext = getApplicationContext();
        instance = this;
        serviceRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int port = intent == null ? Prefs.getRcPort(this) : intent.getIntExtra("port", Prefs.getRcPort(this));
        if (server == null || server.port != port) {
            if (server != null) {
                server.close();
            }
            try {
                server = new HttpServer(this, port);
                new Thread(server).start();
            } catch (IOException e) {
                ProtocolLog.logError("Remote control cannot listen on port " + port + ": " + e.getMessage());
                stopSelf();
            }
        }
        return START_STICKY;
    }

    public int getPort() {
        return server == null ? -1 : server.port;
    }

    /** Closes the open browser connections. */
    public void closeConnections() {
        if (server != null) {
            server.closeConnections();
        }
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.close();
        }
        serviceRunning = false;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
