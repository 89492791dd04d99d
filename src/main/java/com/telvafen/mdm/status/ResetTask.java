/*
 * Sends the session id with request 18. Whatever the reply holds, it then clears the stored
 * settings and queues command 5.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;

import com.telvafen.mdm.network.AppSettings;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;

/** Command 18: resets the agent's settings to their defaults and asks the server for them again. */
public final class ResetTask extends ServerRequest {
    public ResetTask(final Context context) {
        super(context);
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        // The reply element is not read, so a null or empty reply still resets. Clearing comes
        // before queueing, so command 5 finds the defaults in place.
        AppSettings.clearSettings(super.context);
        ForcedCommands.queueCommand(super.context, 5, false);
        return true;
    }

    public final int getRequestType() {
        return 18;
    }

    public final int getRequiredFlags() {
        return MODE_DEVICE;
    }
}
