/*
 * Registers the device with the server as request type 1. Creating the request already sets agent
 * status 3 and runs an authorization check. addParams sends hardware, OS, SIM and push details.
 * When no session exists, or the last error code was 10, it also picks a username and provider
 * from the stored account or the device's Google accounts, asking the user if needed.
 * handleResponse sets the agent status from connectionState, replaces the cuid and refreshes GCM
 * registration. MODE_DEVICE also makes buildRequest add clientInfo.
 */
package com.telvafen.mdm.status;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import xml.ReportBuilder;
import xml.XmlUtils;

import com.telvafen.mdm.R;
import com.telvafen.mdm.util.LocalStore;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.ui.DialogManager;

import org.w3c.dom.Element;

public final class DeviceRegistrationRequest extends ServerRequest
{
    public DeviceRegistrationRequest(final Context context) {
        super(context);
        // This runs at construction, before execute, so status 3 holds while the request waits and
        // is sent.
        AgentState.instance.setStatus(3);
        AgentState.instance.checkAuthorization(context);
    }
    
    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("deviceId", AgentState.instance.getDeviceId(super.context));
        reportBuilder.addText("manufacturer", Build.MANUFACTURER);
        reportBuilder.addText("model", Build.MODEL);
        reportBuilder.addText("deviceType", "ANDROID");
        reportBuilder.addText("phoneNumber", AgentState.getPhoneNumber(super.context));
        reportBuilder.addText("simCode", ((TelephonyManager)super.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());
        reportBuilder.addText("agentVersion", "8.1.817");
        reportBuilder.addText("osCode", Integer.toString(Build.VERSION.SDK_INT));
        reportBuilder.addText("osVersion", Build.VERSION.RELEASE);
        reportBuilder.addText("gcmRegId", Prefs.instance.getGcmRegId(super.context, false));
        // Account fields are added only when the stored session id is empty or errorCode is 10.
        // With an existing session, only the device details above are sent.
        if (Prefs.instance.getSessionId(super.context).length() <= 0 || super.errorCode == 10) {
            final String account = Prefs.instance.getAccount(super.context);
            // A stored account name is always sent as the username. Only the provider depends on
            // it: 1 if a device Google account matches it ignoring case, 3 if none does.
            if (account.length() > 0) {
                reportBuilder.addText("username", account);
                // provider 1 when the stored account exists on the device, 3 otherwise
                boolean accountOnDevice = false;
                final Account[] deviceAccounts = AgentState.instance.getGoogleAccounts(super.context);
                if (deviceAccounts != null && deviceAccounts.length != 0) {
                    for (int i = 0; i < deviceAccounts.length; ++i) {
                        if (deviceAccounts[i].name.equalsIgnoreCase(account)) {
                            accountOnDevice = true;
                            break;
                        }
                    }
                }
                reportBuilder.addNumber("provider", accountOnDevice ? 1 : 3);
            } else {
                // With no stored account, a single device Google account is taken directly. With
                // several, a matching stored name is tried before asking the user.
                final Account[] googleAccounts = AgentState.instance.getGoogleAccounts(super.context);
                Account selected = null;
                if (googleAccounts != null && googleAccounts.length != 0) {
                    if (googleAccounts.length == 1) {
                        selected = googleAccounts[0];
                    }
                    else {
                        final String storedAccount = Prefs.instance.getAccount(super.context);
                        if (storedAccount.length() > 0) {
                            for (int n = 0; n < googleAccounts.length; ++n) {
                                if (googleAccounts[n].name.equalsIgnoreCase(storedAccount)) {
                                    selected = googleAccounts[n];
                                    break;
                                }
                            }
                        }
                        // no stored match: let the user pick one of the device accounts
                        if (selected == null) {
                            final String[] accountNames = new String[googleAccounts.length];
                            for (int i = 0; i < googleAccounts.length; ++i) {
                                accountNames[i] = googleAccounts[i].name;
                            }
                            // showChoice returns -1 when nothing is picked. Any other value
                            // indexes googleAccounts directly, because accountNames was filled in
                            // the same order.
                            final int showChoice = DialogManager.showChoice(super.context, super.context.getString(R.string.sel_account), accountNames);
                            if (showChoice != -1) {
                                selected = googleAccounts[showChoice];
                            }
                        }
                    }
                }
                // If no account was chosen, the saved user is cleared to "" and neither username
                // nor provider is sent. A chosen account is saved and sent with provider 1.
                if (selected == null) {
                    Prefs.instance.setUser(super.context, "");
                }
                else {
                    Prefs.instance.setUser(super.context, selected.name);
                    reportBuilder.addText("username", selected.name);
                    reportBuilder.addNumber("provider", 1);
                }
            }
        }
    }
    
    @Override
    protected final boolean handleStatus() {
        // Statuses 0 and 26 let handleResponse run, and 7, 8, 12, 20 and 27 stop the service.
        // Every other status falls back to the base rules.
        switch (super.statusCode) {
            default: {
                return super.handleStatus();
            }
            case 0:
            case 26:
                return true;
            case 7:
            case 8:
            case 12:
            case 20:
            case 27:
                AgentState.instance.stopService();
                return false;
            // The invalid-account message and the disable happen only while enabled is true. Once
            // it is false, errorMessage keeps whatever the server sent.
            case 29:
                if (AgentState.instance.enabled) {
                    super.errorMessage = super.context.getString(R.string.pmt_firstInvalidAccount);
                    AgentState.instance.enabled = false;
                }
                return false;
        }
    }
    
    @Override
    protected final boolean handleResponse(final Element element) {
        // connectionState 3 keeps agent status 3. Any other value notifies the dialog handlers
        // with 5 and moves the agent to status 4.
        if (XmlUtils.getInt(element, "connectionState") == 3) {
            AgentState.instance.setStatus(3);
        }
        else {
            DialogManager.notifyDialogHandlers(5);
            AgentState.instance.setStatus(4);
        }
        // hasElement is checked first, so an absent genPushToken is not read. Clearing gcmRegId
        // here feeds the empty-id check further down.
        if (XmlUtils.hasElement(element, "genPushToken") && XmlUtils.getBoolean(element, "genPushToken")) {
            Prefs.instance.setGcmRegId(super.context, "");
        }
        // The old cuid is read before it is overwritten. Any change clears the auth info and the
        // local store, including the server sending no cuid, which yields "".
        final String cuid = Prefs.getCuid(super.context);
        final String newCuid = XmlUtils.getString(element, "cuid", "");
        Prefs.setCuid(super.context, newCuid);
        if (!cuid.equals(newCuid)) {
            AgentState.instance.getAuthInfo(super.context).clear();
            LocalStore.clear(super.context);
        }
        	DeviceRegistrationRequest.saveGcmProjectId(this.context, XmlUtils.getString(element, "gcmProjId", ""));
        // This runs after both possible clears above, so a genPushToken request or a new project
        // id leads to registerC2dm within the same response.
        if (Prefs.instance.getGcmRegId(super.context, false).length() == 0) {
            AgentState.instance.registerC2dm(super.context);
        }
        return true;
    }
    
    /**
     * Ignores an empty id. A non-empty id that differs from the stored one clears the saved GCM
     * registration id and then stores the new project id. Example: stored "a" with new "b" clears
     * and saves. New "" or "a" changes nothing.
     */
    public static void saveGcmProjectId(final Context context, final String projectId) {
        final String gcmProjectId = Prefs.getGcmProjectId(context);
        if (projectId.length() != 0 && !gcmProjectId.equals(projectId)) {
            Prefs.instance.setGcmRegId(context, "");
            Prefs.setGcmProjectId(context, projectId);
        }
    }
    
    public final int getRequestType() {
        return 1;
    }
    
    public final int getRequiredFlags() {
        return MODE_DEVICE;
    }
}
