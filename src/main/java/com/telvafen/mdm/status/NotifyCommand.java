package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;

import com.telvafen.mdm.ProtocolLog;
import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;

public final class NotifyCommand extends ServerRequest {

	private String extra;

	// Agent's Cuid
	private String cuid;

	// Notification Id to be sent to the server
	private int notifId;

	/**
	 * Empty cuid makes addParams send this agent's own cuid; the empty session and host and port
	 * -1 go into the base fields as given.
	 */
	public NotifyCommand(Context context, int notifId) {

		this(context, notifId, "", "", "", -1);
	}

	// Full constructor
	public NotifyCommand(Context context, int notifId, String cuid,
			String sessionId, String serverAddr, int serverPort) {

		super(context);
		this.notifId = notifId;
		this.cuid = cuid;
		this.sessionToken = sessionId;
		this.serverHost = serverAddr;
		this.serverPort = serverPort;
		this.extra = null;
	}

	// Any extra data to be sent to the server
	public final void setExtra(String data) {
		this.extra = data;
	}

	@Override
	protected final void addParams(ReportBuilder req) {

		// Use alternate Cuid
		if (this.cuid.equals("")) {
			// Use our Cuid
			req.addText("cuid", Prefs.getCuid(this.context));
		} else {
			req.addText("cuid", this.cuid);
		}

		// Notification Id
		req.addNumber("notifId", this.notifId);

		// Any extra data
		if (extra != null) {
			req.addText("extra", extra);
		}
	}

	@Override
	protected final boolean handleResponse(Element responseNode) {

		boolean result = false;

		// Only status 0 counts as success. 10 fails without logging, and any other code is logged
		// as an error.
		switch (this.statusCode) {
		// Success code
		case 0:
			result = true;
			break;

		case 10:
			break;

		default:
			ProtocolLog.logError("Unhandled Error : " + this.errorMessage
					+ " (" + this.statusCode + ")");
			break;
		}
		return result;
	}

	@Override
	public final int getRequestType() {
		return 15;
	}

	@Override
	public final int getRequiredFlags() {
		return ServerRequest.MODE_NONE;
	}
}
