/*
 * A LocationClientConnector reports to these callbacks: onReady whenever it finishes connecting,
 * and onError when the connection is suspended.
 */
package com.telvafen.mdm.network;

public interface ConnectionCallbacks {
    void onError();

    void onReady();
}
