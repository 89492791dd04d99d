/*
 * Fetches a new device password for the session as request type 13. It requests a forced sync and
 * then applies the password through AdminPolicy.resetPassword. Any response the status checks
 * accept counts as success.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;
import xml.XmlUtils;

import com.telvafen.mdm.network.AdminPolicy;
import com.telvafen.mdm.network.ForcedCommands;
import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;

public final class PasswordRequest extends ServerRequest {
    public PasswordRequest(final Context context) {
        super(context);
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        ForcedCommands.requestSync(super.context);
        // A missing password element gives null, which is passed on unchanged.
        AdminPolicy.resetPassword(super.context, XmlUtils.getString(element, "password", null));
        return true;
    }

    public final int getRequestType() {
        return 13;
    }

    public final int getRequiredFlags() {
        // -1 matches every flag bit, so buildRequest may add session, client and data sections,
        // depending on the app settings.
        return super.MODE_UNSPECIFIED;
    }
}
