/*
 * Reports the agent's current state as request type 9, along with the session id. Agent statuses
 * 1, 3 and 5 map to state 5. Status 7 maps to state 6 with the next task's app and percentage,
 * status 8 to state 7 with the pending message id, and anything else to state 8. The response body
 * is ignored. Statuses 9, 11 and 25 are rejected without going through the base rules.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;
import xml.ReportElement;

import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;

public final class StatusRequest extends ServerRequest
{
    public StatusRequest(final Context context) {
        super(context);
    }
    
    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(this.context));
        // 8 is the fallback for unlisted agent statuses, such as 4 from DeviceRegistrationRequest.
        int statusCode = 8;
        switch (AgentState.instance.getStatus()) {
            case 1:
            case 3:
            case 5:
                statusCode = 5;
                break;
            case 7:
                statusCode = 6;
                break;
            case 8:
                statusCode = 7;
                break;
        }
        final ReportElement reportElement = new ReportElement("status");
        reportElement.addText("state", Integer.toString(statusCode));
        switch (statusCode) {
            case 6: {
                // Element 0 is cast to String and element 1 to an int. A null task sends the state
                // with neither field.
                final Object[] nextTask = AgentState.instance.getNextTask();
                if (nextTask != null) {
                    reportElement.addText("app", (String)nextTask[0]);
                    reportElement.addText("percentage", Integer.toString((int)nextTask[1]));
                    break;
                }
                break;
            }
            case 7: {
                // State 7 follows agent status 8, which MessageRequest sets. The id is whatever
                // AgentState.message holds.
                reportElement.addText("msgId", AgentState.instance.message);
                break;
            }
        }
        reportBuilder.addChild(reportElement);
    }
    
    @Override
    public final int getRequestType() {
        return 9;
    }
    
    @Override
    protected final boolean handleStatus() {
        switch (super.statusCode) {
            default: {
                return super.handleStatus();
            }
            // All three return false directly. 9 and 11 are quiet in the base as well, but 25
            // would otherwise be logged as unhandled.
            case 9:
            case 11:
            case 25:
                return false;
        }
    }
    
    @Override
    protected final boolean handleResponse(final Element element) {
        return true;
    }
    
    public final int getRequiredFlags() {
        // -1 matches every flag bit, so buildRequest may add the session, client and data
        // sections.
        return MODE_UNSPECIFIED;
    }
}
