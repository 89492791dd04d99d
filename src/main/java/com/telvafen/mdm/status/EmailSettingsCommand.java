/*
 * Requests the email account settings for the current session and applies the server's reply
 * through EmailSettingsExecutor, after wrapping the response element as an EMAIL ServerObject.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;

import com.telvafen.mdm.model.AccountType;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.objects.ServerObject;
import com.telvafen.mdm.objectexecutors.EmailSettingsExecutor;
import com.telvafen.mdm.objectexecutors.ExecutorResult;

import org.w3c.dom.Element;

public final class EmailSettingsCommand extends ServerRequest {

	public EmailSettingsCommand(Context context) {

		super(context);
	}
	
	@Override
	protected final void addParams(ReportBuilder req) {

		// The session id is the only parameter sent.
		req.addText("sessionId", Prefs.instance.getSessionId(this.context));
	}

	@Override
	protected final boolean handleResponse(Element responseNode) {

		ServerObject in = new ServerObject(AccountType.EMAIL, responseNode);
		EmailSettingsExecutor emailHandler = new EmailSettingsExecutor(this.context);

		ExecutorResult o = emailHandler.execute(in);
		// Any executor result other than FAIL counts as handled.
		return o != ExecutorResult.FAIL;

	}

	@Override
	public final int getRequestType() {
		return 19;
	}

	@Override
	public final int getRequiredFlags() {

		return ServerRequest.MODE_UNSPECIFIED;
	}

}
