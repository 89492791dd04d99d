/*
 * Runs on a thread that the connector's connect starts. It sleeps five seconds and, if the
 * connector has not finished by then, logs a warning and finishes it as failed.
 */
package com.telvafen.mdm.network;

import com.telvafen.mdm.ProtocolLog;

final class ConnectTimeoutTask implements Runnable {

    final LocationClientConnector connector;

    ConnectTimeoutTask(LocationClientConnector connector) {
        this.connector = connector;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(5000L);
        } catch (InterruptedException exception) {
            // An interrupt only cuts the wait short; the finished check still runs.
            exception.printStackTrace();
        }

        if (!connector.finished) {
            ProtocolLog.logWarn("GoogleApiClient connect timed out: 5000", 1);
            connector.finish(false, null);
        }
    }
}
