/*
 * Startup check-in sent as request type 4. It carries the session id and, through MODE_DEVICE,
 * clientInfo. The constructor clears suppressed dialogs. execute reports success without any
 * network call when no domain is saved. handleStatus still runs the base rules for their side
 * effects but always accepts, so handleResponse runs for any status and cancels notification 2.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.ui.DialogManager;
import com.telvafen.mdm.ui.NotificationHelper;

import org.w3c.dom.Element;

public class StartupRequest extends ServerRequest {
    public StartupRequest(final Context context) {
        super(context);
        DialogManager.clearSuppressed();
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
    }

    @Override
    public final boolean execute() {
        // An empty domain short-circuits to true, and super.execute is never called.
        return Prefs.getDomain(super.context).length() == 0 || super.execute();
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        NotificationHelper.cancelNotification(super.context, 2);
        return true;
    }

    @Override
    protected final boolean handleStatus() {
        // The base result is discarded. Its side effects, such as stopping the service or
        // switching servers, still happen.
        super.handleStatus();
        return true;
    }

    public final int getRequestType() {
        return 4;
    }

    public final int getRequiredFlags() {
        return MODE_DEVICE;
    }

    @Override
    public final int getRetryDelay() {
        int registrationStatus;
        // With empty credentials, the delay comes from the registration status. Otherwise the base
        // retryDelay field is used.
        if (AgentState.isCredentialsEmpty(super.context)) {
            registrationStatus = AgentState.getRegistrationStatus(super.context);
        } else {
            registrationStatus = super.getRetryDelay();
        }
        return registrationStatus;
    }

    @Override
    public final int getPollInterval() {
        // Polls every 5000 instead of the base 60000.
        return 5000;
    }
}
