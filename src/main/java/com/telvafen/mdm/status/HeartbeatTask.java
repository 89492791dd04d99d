package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.objectexecutors.WipeExecutor;

import org.w3c.dom.Element;

/**
 * Command 20, one-shot: tells the server that the user signs out of this device. Once the server
 * released the device, the account is cleared here too.
 */
public final class HeartbeatTask extends ServerRequest {
    public HeartbeatTask(final Context context) {
        super(context);
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
        reportBuilder.addText("cuid", Prefs.getCuid(super.context));
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        new WipeExecutor(super.context).wipeAll();
        return true;
    }

    public final int getRequestType() {
        return 20;
    }

    public final int getRequiredFlags() {
        return MODE_NONE;
    }
}
