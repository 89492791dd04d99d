/*
 * Fetches a URL message for the current session and stores it as a UrlItem built from the
 * response's id, URL and time, with AgentState's stored string as the summary. It then trims older
 * messages, opens the item, plays an alert and sets the agent status to 6. It mirrors
 * LocationMessageCommand except for the URL field and request type 11.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;
import xml.XmlUtils;

import com.telvafen.mdm.model.UrlItem;
import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;

public final class UrlMessageCommand extends ServerRequest {

	public UrlMessageCommand(Context context) {

		super(context);
	}

	@Override
	protected final void addParams(ReportBuilder req) {

		req.addText("sessionId", Prefs.instance.getSessionId(this.context));
	}

	@Override
	protected final boolean handleResponse(Element responseNode) {

		UrlItem msg = new UrlItem();

		// ID string for making sure we can acknowledge receipt of packet
		msg.setId(XmlUtils.getString(responseNode, "msgId", ""));

		// URL
		msg.setUrl(XmlUtils.getString(responseNode, "msgUrl", ""));

		// Time from server
		msg.setTime(XmlUtils.getString(responseNode, "msgTime", ""), false);

		// Message Summary from the stored string
		msg.setSummary(AgentState.getStoredString());

		msg.trimOldMessages(this.context);

		msg.open(this.context);

		UrlItem.playAlert(this.context);

		AgentState.instance.setStatus(6);

		return true;
	}

	@Override
	public final int getRequestType() {
		return 11;
	}

	@Override
	public final int getPriority() {

		return 100;
	}

	/**
	 * On reset the no-connectivity dialog is shown after the base class resets its own state.
	 */
	@Override
	public final void resetState() {
		super.resetState();
		showNoConnectivityDialog();
	}

	@Override
	public final int getRequiredFlags() {

		return ServerRequest.MODE_UNSPECIFIED;
	}

}
