/*
 * Fetches a pending server message for the session as request type 12. It stores the message as a
 * MessageItem, opens it and plays an alert. Agent status 8 is set both when the request is created
 * and after the message opens. StatusRequest reports status 8 as state 7. resetState adds a
 * no-connectivity notice on top of the base lock-state reset.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;
import xml.XmlUtils;

import com.telvafen.mdm.R;
import com.telvafen.mdm.model.MessageItem;
import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;

public final class MessageRequest extends ServerRequest
{
    /**
     * Holds the same Context passed to super, and addParams and handleResponse read this copy.
     */
    private Context context;
    
    public MessageRequest(final Context context) {
        super(context);
        this.context = context;
        AgentState.instance.setStatus(8);
    }
    
    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(this.context));
    }
    
    @Override
    protected final boolean handleResponse(final Element element) {
        final MessageItem messageItem = new MessageItem();
        // Missing msgId, msgTitle, msgText and msgTime fields default to "".
        messageItem.setId(XmlUtils.getString(element, "msgId", ""));
        final String title = XmlUtils.getString(element, "msgTitle", "");
        this.context.getString(R.string.app_name);
        messageItem.setTitle(title);
        messageItem.setBody(XmlUtils.getString(element, "msgText", ""));
        messageItem.setTime(XmlUtils.getString(element, "msgTime", ""), false);
        messageItem.setSummary(AgentState.getStoredString());
        // Old messages are trimmed before this one is opened and the alert plays.
        messageItem.trimOldMessages(this.context);
        messageItem.openMessage(this.context, true);
        MessageItem.playAlert(this.context);
        AgentState.instance.setStatus(8);
        return true;
    }
    
    @Override
    public final void resetState() {
        // The base reset marks the lock state as changed. After that a local no-connectivity
        // message is opened.
        super.resetState();
        this.showNoConnectivityDialog();
    }
    
    public final int getRequestType() {
        return 12;
    }
    
    public final int getRequiredFlags() {
        return MODE_UNSPECIFIED;
    }
}
