package com.telvafen.mdm.bridge;

import com.telvafen.mdm.bridge.dispatch.AuthenticationDispatcher;
import com.telvafen.mdm.bridge.helpers.Session;
import com.telvafen.mdm.bridge.web.HttpExchange;

/** What a browser session of the bridge may reach. */
public final class AccessPermissions {
    /** The contacts and telephony services are offered. */
    public static boolean canAccessContactsManager = true;

    private AccessPermissions() {
    }

    /** The session logged in, with the credentials that are still the current ones. */
    public static boolean isSessionAccessGranted(HttpExchange exchange, String sessionId) {
        Session session = exchange.exchangeState == null ? null : exchange.exchangeState.session;
        return session != null && session.sessionId.equals(sessionId)
                && "true".equals(session.properties.get(AuthenticationDispatcher.authKey))
                && BridgeSettings.isSessionActive(sessionId);
    }
}
