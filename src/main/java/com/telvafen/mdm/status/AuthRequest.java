/*
 * Sends the stored cuid and registration password to the server as request type 2. On success it
 * records the server's connection state and GCM project id. addParams first shows a logon dialog
 * and remembers whether it appeared. handleStatus and getRetryDelay both read that flag, so
 * addParams must run before either of them.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;
import xml.XmlUtils;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.ui.DialogManager;

import org.w3c.dom.Element;

public final class AuthRequest extends ServerRequest
{
    /**
     * Set by addParams from the result of showLogon, and false until the request is built.
     */
    private boolean dialogShown;
    
    public AuthRequest(final Context context) {
        super(context);
        this.dialogShown = false;
    }
    
    protected final void addParams(final ReportBuilder reportBuilder) {
        // The dialog runs before the two Prefs reads below, so the cuid and password are read only
        // after it returns.
        this.dialogShown = DialogManager.showLogon(this.context, 2, true, true);
        reportBuilder.addText("cuid", Prefs.getCuid(this.context));
        reportBuilder.addText("password", Prefs.getRegPassword(this.context));
    }
    
    @Override
    protected final boolean handleStatus() {
        switch (super.statusCode) {
            case 0:
            case 10:
            case 23:
                // When the dialog was shown, statuses 0, 10 and 23 stop the service and set
                // needsRestart. Returning false means execute skips handleResponse.
                if (this.dialogShown) {
                    AgentState.instance.stopService();
                    super.needsRestart = true;
                    return false;
                }
                return true;
            // Status 20 stops the service whether or not the dialog was shown.
            case 20:
                AgentState.instance.stopService();
                return false;
            default: {
                return super.handleStatus();
            }
        }
    }
    
    @Override
    protected final boolean handleResponse(final Element element) {
        AgentState.instance.updateStatusCode(XmlUtils.getInt(element, "connectionState"));
        	// A missing gcmProjId becomes "", which saveGcmProjectId ignores.
        	DeviceRegistrationRequest.saveGcmProjectId(this.context, XmlUtils.getString(element, "gcmProjId", ""));
        return true;
    }
    
    public final int getRequestType() {
        return 2;
    }
    
    public final int getRequiredFlags() {
        return MODE_NONE;
    }
    
    @Override
    public final int getRetryDelay() {
        // A shown dialog fixes the delay at 4. Otherwise the base retryDelay field is returned.
        return this.dialogShown ? 4 : super.getRetryDelay();
    }
}
