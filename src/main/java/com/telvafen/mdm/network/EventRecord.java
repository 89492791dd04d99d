/*
 * Holds one event or alert as public serializable fields, with a one-line text form and a match
 * check.
 */
package com.telvafen.mdm.network;

import java.io.Serializable;

/**
 * Events and alerts container
 */
public final class EventRecord implements Serializable {
    public long timestamp;
    public int eventType;
    public String tag;
    public String message;
    public boolean success;
    public int level;

    @Override
    public final String toString() {
        return timestamp + " : " + eventType + " : " + tag + " : " + message + " : " + success + " : " + level;
    }
    
    /** Check if timestamp, type, tag and message are identical */
    public final boolean matches(EventRecord rec) {
        // Compares timestamp, type, tag and message only, ignoring success and level. rec and this
        // record's tag and message must be non-null, or a NullPointerException is thrown.
        if (timestamp != rec.timestamp) return false;
        if (eventType != rec.eventType) return false;
        if (!tag.equals(rec.tag)) return false;
        if (!message.equals(rec.message)) return false;
        return true;
    }
}
