package com.telvafen.mdm;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/** The host's device policy manager: Robolectric's counts the wipes; this one also keeps the last wipe's flags. */
@Implements(DevicePolicyManager.class)
public class HostDevicePolicyManager extends ShadowDevicePolicyManager {
    public static volatile int lastWipeFlags = -1;

    @Implementation
    @Override
    protected void wipeData(int flags) {
        lastWipeFlags = flags;
        System.out.println("[device] wiped, flags " + flags);
        super.wipeData(flags);
    }
}
