package com.telvafen.mdm.ui;

import com.telvafen.mdm.receivers.ReceiverTask;

/** A task that PackageEventReceiver runs once the package event it waits for arrives. */
public abstract class PackageEventHandler extends ReceiverTask {

    public abstract void onPackageEvent(android.content.Intent intent);

    @Override
    public final void run() {
        onPackageEvent(intent);
    }
}
