package com.telvafen.mdm.bridge.dispatch;

import com.telvafen.mdm.bridge.AccessPermissions;
import com.telvafen.mdm.bridge.BridgeSettings;
import com.telvafen.mdm.bridge.web.HttpExchange;

/**
 * Logs a session in (/Services/Login with username and password, checked against the live
 * remote-control credentials) and out (/Services/Logout), and lets only a logged-in session through
 * to the other services.
 */
public final class AuthenticationDispatcher extends ResponseDispatcher {
    /** The session property that is "true" once the session logged in. */
    public static final String authKey = "authenticated";

    @Override
    public final boolean handle(HttpExchange exchange) {
        String uri = exchange.getRequest().headers.get("uri");
        if ("/Services/Login".equalsIgnoreCase(uri)) {
            String user = exchange.getRequest().params.get("username");
            String password = exchange.getRequest().params.get("password");
            boolean ok = BridgeSettings.httpUsername.length() > 0 && BridgeSettings.httpUsername.equals(user)
                    && BridgeSettings.httpPassword.equals(password);
            exchange.exchangeState.session.properties.put(authKey, String.valueOf(ok));
            if (ok) {
                BridgeSettings.setSessionActive(exchange.sessionId);
            }
            sendJson(exchange, ok ? "200" : "401", "{\"success\":" + ok + "}");
            return true;
        } else if ("/Services/Logout".equalsIgnoreCase(uri)) {
            exchange.exchangeState.session.properties.put(authKey, "false");
            sendSuccess(exchange, true);
            return true;
        } else if (uri != null && uri.startsWith("/Services/") && !AccessPermissions.isSessionAccessGranted(exchange, exchange.sessionId)) {
            sendJson(exchange, "401", "{\"success\":false,\"error\":\"Log in first: the user has not the permission to access this feature.\"}");
            return true;
        }
        return false;
    }
}
