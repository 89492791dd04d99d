package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.objectexecutors.WipeExecutor;

import org.w3c.dom.Element;

/** Command 14: the server wipes this device's management: the account and its data are cleared. */
public final class WipeTask extends ServerRequest {
    public WipeTask(final Context context) {
        super(context);
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        new WipeExecutor(super.context).wipeAll();
        return true;
    }

    public final int getRequestType() {
        return 14;
    }

    public final int getRequiredFlags() {
        return MODE_DEVICE;
    }
}
