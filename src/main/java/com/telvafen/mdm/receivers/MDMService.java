/*
 * Runs the agent as a sticky Android service. onCreate gives AgentState this context and a Play
 * services location connector, and connects it only when Play services are available.
 * onStartCommand starts the command receiver's work only while the agent is not running. When the
 * connector reports it is ready and connected, tracking switches to it. onDestroy marks the agent
 * stopped, shuts the receiver down, disconnects the connector and clears the context.
 */
package com.telvafen.mdm.receivers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.network.ConnectionCallbacks;
import com.telvafen.mdm.network.LocationClientConnector;
import com.telvafen.mdm.status.AgentState;

/**
 * The agent's service: while it runs, AgentState has its context and ExecuteCommandReceiver's command
 * loop, monitor thread and location tracking are going.
 */
public class MDMService extends Service implements ConnectionCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        AgentState.instance.setContext(this);
        AgentState.instance.locationClient = new LocationClientConnector(this, this);
        if (LocationClientConnector.isPlayServicesAvailable(this)) {
            AgentState.instance.locationClient.connect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start intents do nothing while the agent runs. The receiver is initialized
        // before tracking restarts and before the first command runs.
        if (!AgentState.instance.isRunning()) {
            ExecuteCommandReceiver.initialize(this);
            ExecuteCommandReceiver.restartTracking(this);
            ExecuteCommandReceiver.executeNextCommand(this);
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that brings
        // the command loop back through onStartCommand.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AgentState.instance.stopped = true;
        ExecuteCommandReceiver.shutdown(this);
        if (AgentState.instance.locationClient != null) {
            AgentState.instance.locationClient.disconnect();
        }
        // The context is cleared last, after shutdown and disconnect have been given the service.
        AgentState.instance.setContext(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Play services connected: track with it from now on. */
    @Override
    public void onReady() {
        // onReady acts only on a client that is connected; otherwise tracking keeps its current
        // setup.
        if (AgentState.instance.locationClient.isConnected()) {
            ExecuteCommandReceiver.setupLocationTracker(this);
            ExecuteCommandReceiver.restartLocation(this);
        }
    }

    @Override
    public void onError() {
        ProtocolLog.logWarn("Location client disconnected", 1);
    }
}
