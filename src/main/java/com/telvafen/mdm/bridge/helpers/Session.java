package com.telvafen.mdm.bridge.helpers;

import java.util.concurrent.ConcurrentHashMap;

/** One browser's session with the bridge, named by its cookie. */
public final class Session {
    public final String sessionId;
    public final ConcurrentHashMap<String, String> properties = new ConcurrentHashMap<String, String>();

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }
}
