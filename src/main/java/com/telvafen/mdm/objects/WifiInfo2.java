package com.telvafen.mdm.objects;

import com.telvafen.mdm.network.EventRecord;

import java.util.ArrayList;

/** The Wi-Fi configuration a server sends: the networks to keep and those to remove. */
public final class WifiInfo2 implements ExecutableObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<EventRecord> networks = new ArrayList<EventRecord>();
    private final ArrayList<EventRecord> networksToRemove = new ArrayList<EventRecord>();

    public final ArrayList<EventRecord> getNetworks() {
        return networks;
    }

    public final ArrayList<EventRecord> getNetworksToRemove() {
        return networksToRemove;
    }
}
