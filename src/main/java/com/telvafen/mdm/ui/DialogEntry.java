package com.telvafen.mdm.ui;

import android.os.Handler;

/**
 * Stores the state of a single dialog instance held by a {@link DialogRegistry}.
 */
public final class DialogEntry {
	int id;
	int type;
	Handler handler;
	Object lock;
    Object result;
    Object callback;
    final DialogRegistry owner;

    public DialogEntry(DialogRegistry dialogRegistry) {
        this.owner = dialogRegistry;
    }
}
