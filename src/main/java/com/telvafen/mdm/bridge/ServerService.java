package com.telvafen.mdm.bridge;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvafen.mdm.bridge.web.SessionStore;
import com.telvafen.mdm.network.Prefs;

/** Runs the remote-control bridge's web server on the remote-control port while it is started. */
public class ServerService extends Service {
    public static boolean serviceRunning;
    public static ServerService instance;
    public final SessionStore sessionStore = new SessionStore();

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings2.httpUsername = Prefs.getRcUsername(this);
        AppSettings2.httpPassword = Prefs.getRcPassword(this);
        instance = this;
        serviceRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /** Closes the open browser connections. */
    public void closeConnections() {
    }

    @Override
    public void onDestroy() {
        closeConnections();
        serviceRunning = false;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
