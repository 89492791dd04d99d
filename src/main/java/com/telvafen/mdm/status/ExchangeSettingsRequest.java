/*
 * Fetches Exchange mail settings for the current session as request type 22. It applies them by
 * wrapping the response element in an EXCHANGE ServerObject and running EmailSettingsExecutor on
 * it. The request fails only when the executor returns FAIL; any other result counts as success
 * for execute.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;

import com.telvafen.mdm.objects.ServerObject;
import com.telvafen.mdm.model.AccountType;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.objectexecutors.EmailSettingsExecutor;
import com.telvafen.mdm.objectexecutors.ExecutorResult;

import org.w3c.dom.Element;

public final class ExchangeSettingsRequest extends ServerRequest {
    public ExchangeSettingsRequest(final Context context) {
        super(context);
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        final ServerObject executorParams = new ServerObject(AccountType.EXCHANGE, element);
        // Only ExecutorResult.FAIL turns into false. Every other result is treated as applied.
        return new EmailSettingsExecutor(super.context).execute(executorParams) != ExecutorResult.FAIL;
    }

    public final int getRequestType() {
        return 22;
    }

    /**
     * MODE_UNSPECIFIED is -1, which has every bit set. buildRequest therefore treats this request
     * as needing the session, device and data sections (-1 & 4 == 4), subject to their settings.
     */
    public final int getRequiredFlags() {
        return MODE_UNSPECIFIED;
    }
}
