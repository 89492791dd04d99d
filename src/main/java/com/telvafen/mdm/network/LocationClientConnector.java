/*
 * Connects a Google Play services API client for the location API and reports the outcome to a
 * ConnectionCallbacks listener. connect starts the client together with a ConnectTimeoutTask. Each
 * call to finish, whether from onConnected, onConnectionFailed or the timeout, sets finished,
 * stores the result and calls onReady. isConnected combines the finished flag, the recorded
 * success and the client's own state.
 */
package com.telvafen.mdm.network;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.telvafen.mdm.ProtocolLog;

public final class LocationClientConnector implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient client;
    private boolean connected;
    private ConnectionCallbacks listener;
    /**
     * ConnectTimeoutTask reads this on its own thread after its wait.
     */
    boolean finished;
    private ConnectionResult connectionResult;

    public LocationClientConnector(Context context, ConnectionCallbacks listener) {
        connected = false;
        finished = false;
        if (!isPlayServicesAvailable(context)) {
            // Without Play services, no client or listener is created and finished is true at
            // once, so isConnected stays false.
            finished = true;
        } else {
            client = (new GoogleApiClient.Builder(context.getApplicationContext())).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            this.listener = listener;
            connectionResult = null;
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        ProtocolLog.logError("GoogleApiClient failed to connect: " + connectionResult.getErrorCode());
        finish(false, connectionResult);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        finish(true, null);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        connected = false;
        // A suspension marks the connector as not connected and calls onError; finished stays
        // true.
        listener.onError();
    }

    final void finish(boolean success, ConnectionResult result) {
        // Locking on the listener makes finish calls from the callback thread and the timeout
        // thread apply their updates and onReady one at a time.
        synchronized (listener) {
            finished = true;
            connected = success;
            connectionResult = result;
            listener.onReady();
        }
    }

    public final void connect() {
        // This guard prevents a second connect and a second timeout thread while a connection is
        // live or still being made.
        if (!client.isConnected() && !client.isConnecting()) {
            client.connect();
            (new Thread(new ConnectTimeoutTask(this))).start();
        }

    }

    public final void disconnect() {
        if (client != null) {
            client.disconnect();
        }

    }

    public final GoogleApiClient getClient() {
        return client;
    }

    public final boolean isConnected() {
        return finished && connected && client != null && client.isConnected();
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // The value 0 is ConnectionResult.SUCCESS.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;
    }
}
