package com.telvafen.mdm.bridge.web;

import com.telvafen.mdm.bridge.helpers.Session;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The bridge's browser sessions by id. */
public final class SessionStore {
    public static final class Registry {
        public final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    }

    public final Registry registry = new Registry();

    /** The session of the id, or a new one when the id is unknown. */
    public final Session get(String sessionId) {
        Session session = sessionId == null ? null : registry.sessions.get(sessionId);
        if (session == null) {
            session = new Session(UUID.randomUUID().toString());
            registry.sessions.put(session.sessionId, session);
        }
        return session;
    }

    public final void clear() {
        registry.sessions.clear();
    }
}
