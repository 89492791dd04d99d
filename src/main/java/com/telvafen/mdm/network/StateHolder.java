package com.telvafen.mdm.network;

/**
 * The device values that the clientInfo section reports; each is sent only when it changed.
 */
public final class StateHolder {
    public final TrackedValue ipAddress = new TrackedValue();
    public final TrackedValue network = new TrackedValue();
    public final TrackedValue battery = new TrackedValue();
    public final TrackedValue memory = new TrackedValue();
    public final TrackedValue cpu = new TrackedValue();
    public final TrackedValue unknownSources = new TrackedValue();
    public final TrackedValue gpsTracking = new TrackedValue();
    public final TrackedValue networkTracking = new TrackedValue();
    public final TrackedValue dataRoamingEnabled = new TrackedValue();
    public final TrackedValue roaming = new TrackedValue();
    public final TrackedValue location = new TrackedValue();
    /** Device administration active: the device can be locked and wiped. */
    public final TrackedValue lockState = new TrackedValue();

    /** Marks every value changed, so the next clientInfo reports them all. */
    public final void resetAll() {
        TrackedValue[] values = { ipAddress, network, battery, memory, cpu, unknownSources, gpsTracking,
                networkTracking, dataRoamingEnabled, roaming, location, lockState };
        for (TrackedValue value : values) {
            value.markChanged();
        }
    }
}
