package com.telvafen.mdm.util;

import android.content.Context;
import android.content.Intent;

import com.telvafen.mdm.bridge.ServerService;

/**
 * The remote-control bridge's local state: its listener on the remote-control port and the browser
 * sessions logged in to it.
 */
public final class LocalStore {

    private LocalStore() {
    }

    /** Drops the bridge's sessions: browsers must log in again (new account, server or device id). */
    public static void clear(Context context) {
        ServerService service = ServerService.instance;
        if (service != null) {
            service.sessionStore.clear();
        }
    }

    /** Starts the bridge's listener on the port; restart closes a running one first. */
    public static void setListener(Context context, boolean restart, int flags, int port) {
        if (restart) {
            context.stopService(new Intent(context, ServerService.class));
        }
        context.startService(new Intent(context, ServerService.class).putExtra("port", port));
    }
}
