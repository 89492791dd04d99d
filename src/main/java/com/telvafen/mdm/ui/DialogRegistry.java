package com.telvafen.mdm.ui;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Registry that tracks all active MDM dialog entries by a unique incrementing ID.
 * Encapsulates ID allocation and entry lifecycle (create, find, remove).
 */
public final class DialogRegistry {
    private ArrayList entries = new ArrayList();
    private int nextId = 1;

    private synchronized int allocateId() {
        return this.nextId++;
    }

    private synchronized DialogEntry findEntry(int id) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (id == ((DialogEntry)this.entries.get(i)).id)
                return (DialogEntry)this.entries.get(i);
        }
        return null;
    }

    /**
     * Allocates a new entry of the given type and optionally creates a synchronization lock.
     * @param type the dialog type.
     * @param includeLock if true, creates a lock object for wait/notify pairing.
     * @return the newly created DialogEntry (already added to the registry).
     */
    public synchronized DialogEntry createEntry(int type, boolean includeLock) {
        DialogEntry dialogEntry = new DialogEntry(this);
        dialogEntry.id = allocateId();
        if (includeLock)
            dialogEntry.lock = new Object();
        dialogEntry.type = type;
        this.entries.add(dialogEntry);
        return dialogEntry;
    }

    /**
     * Removes and returns the entry identified by id, or null if not found.
     */
    public synchronized DialogEntry removeEntry(int id) {
        DialogEntry dialogEntry = findEntry(id);
        if (dialogEntry != null)
            this.entries.remove(dialogEntry);
        return dialogEntry;
    }

    /**
     * Collects all entries whose type matches type.
     */
    public synchronized ArrayList findEntriesByType(int type) {
        ArrayList<DialogEntry> list = new ArrayList<DialogEntry>();
        for (int i = 0; i < this.entries.size(); i++) {
            if (type == ((DialogEntry)this.entries.get(i)).type)
                list.add((DialogEntry)this.entries.get(i));
        }
        return list;
    }

    /**
     * @return true if at least one entry with the given type exists.
     */
    public synchronized boolean hasEntryOfType(int type) {
        for (int i = 0; i < this.entries.size(); i++) {
            if (type == ((DialogEntry)this.entries.get(i)).type)
                return true;
        }
        return false;
    }

    /**
     * Assigns a controller Handler to the entry identified by id.
     */
    public synchronized void setEntryHandler(int id, Handler handler) {
        DialogEntry dialogEntry = findEntry(id);
        if (dialogEntry != null)
            dialogEntry.handler = handler;
    }

    /**
     * Stores result in the entry identified by id.
     */
    public synchronized void setEntryResult(int id, Object result) {
        DialogEntry dialogEntry = findEntry(id);
        if (dialogEntry != null)
            dialogEntry.result = result;
    }

    public synchronized Object getEntryResult(int id) {
        DialogEntry dialogEntry = findEntry(id);
        return dialogEntry == null ? null : dialogEntry.result;
    }

    public synchronized Object getEntryLock(int id) {
        DialogEntry dialogEntry = findEntry(id);
        return dialogEntry == null ? null : dialogEntry.lock;
    }
}
