package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;
import xml.XmlUtils;

import com.telvafen.mdm.network.AdminPolicy;
import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;

/** Command 14: the server wipes the device's data, and its SD card when the reply's wipeSD asks for it. */
public final class WipeTask extends ServerRequest {
    public WipeTask(final Context context) {
        super(context);
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        AdminPolicy.wipeData(super.context, XmlUtils.getBoolean(element, "wipeSD"));
        return true;
    }

    public final int getRequestType() {
        return 14;
    }

    public final int getRequiredFlags() {
        return MODE_DEVICE;
    }
}
