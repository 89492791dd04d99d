package com.telvafen.mdm;

import android.widget.TabHost;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/** The host's TabHost: Robolectric's stand-in keeps its own tab list and lacks clearAllTabs. */
@Implements(TabHost.class)
public class HostTabHost extends ShadowTabHost {
    @Implementation
    protected void clearAllTabs() {
        List<?> tabs = ReflectionHelpers.getField(this, "tabSpecs");
        tabs.clear();
        ReflectionHelpers.setField(this, "currentTab", -1);
    }
}
