package com.telvafen.mdm.bridge;

import android.content.Context;
import android.content.Intent;

/** Commands for the remote-control bridge's service. */
public final class ServiceCommands {

    private ServiceCommands() {
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, ServerService.class));
    }

    /** Closes the browsers' open connections; the service keeps listening. */
    public static void killBridgeConnections(Context context) {
        ServerService service = ServerService.instance;
        if (service != null) {
            service.closeConnections();
        }
    }
}
