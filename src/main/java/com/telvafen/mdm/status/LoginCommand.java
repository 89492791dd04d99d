/*
 * Logs the device user in with the stored account and cached password. On success it records the
 * account as AgentState's stored string, lifts the logon dialog suppression and sets status 6.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;

import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.ui.DialogManager;

import org.w3c.dom.Element;

public final class LoginCommand extends ServerRequest {

	public LoginCommand(Context context) {
		super(context);
	}

	@Override
	protected final void addParams(ReportBuilder req) {

		// Session ID
		req.addText("sessionId", Prefs.instance.getSessionId(context));

		// User Email
		req.addText("userEmail", Prefs.instance.getAccount(context));

		// User Password
		req.addText("userPassword", Prefs.instance.getCachedPassword(context));
	}

	@Override
	protected final boolean handleStatus() {

		boolean result = false;

		// Status 9, 11, 19 and 25 fail the login without the base handling; any other code is left
		// to ServerRequest.handleStatus.
		switch (statusCode) {
		case 9:
		case 11:
		case 19:
		case 25:
			result = false;
			break;

		default:
			result = super.handleStatus();
			break;
		}
		return result;
	}

	@Override
	protected final boolean handleResponse(Element responseNode) {

		DialogManager.unsuppressLogon();

		AgentState.setStoredString(Prefs.instance.getAccount(this.context));
		AgentState.instance.setStatus(6);
		return true;
	}

	@Override
	public final int getRequestType() {
		return 8;
	}

	@Override
	public final int getRequiredFlags() {
		return ServerRequest.MODE_UNSPECIFIED;
	}

}
