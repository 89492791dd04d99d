/*
 * Sync item for a text message with a title and body, saved as XML attributes and shown in the
 * message screen.
 */
package com.telvafen.mdm.model;

import android.content.Context;
import android.content.Intent;

import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.UIMessage;

import xml.ReportBuilder;
import xml.XmlUtils;

import org.w3c.dom.Element;

public final class MessageItem extends SyncItem {

    private String body;
    private String title;

    @Override
    public final void open(Context ctx) {
        openMessage(ctx, false);
    }

    /**
     * Records this item's id in the shared agent state before launching the screen; the time and
     * the threadCall flag travel as intent extras.
     */
    public final void openMessage(Context ctx, boolean threadCall) {
        AgentState.instance.message = id;

        Intent intent = new Intent().setClass(ctx, UIMessage.class);
        // NEW_TASK lets this start from a non-activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("threadCall", threadCall);
        intent.putExtra("Id", id);
        intent.putExtra("Title", title);
        intent.putExtra("Body", body);
        intent.putExtra("Time", time);
        ctx.startActivity(intent);
    }

    public final void setTitle(String sTitle)
    {
        title = sTitle;
        if (sTitle.length() == 0) {
        }
    }

    public final void setBody(String sBody)
    {
        body = sBody;
    }

    @Override
    public final int getKind() {
        return 1;
    }

    @Override
    public final String getDisplayText() {
        return body;
    }

    @Override
    public final String toXml() {
        ReportBuilder builder = new ReportBuilder("rootNode");
        builder.addAttribute("title", title);
        builder.addAttribute("body", body);
        return builder.toText(false);
    }

    @Override
    public final void loadFromXml(String data) {
        Element node = AgentState.parseXml(data);
        // Missing attributes load as empty strings; the title goes through setTitle, which needs a
        // non-null value.
        setTitle(XmlUtils.getAttribute(node, "title", ""));
        body = XmlUtils.getAttribute(node, "body", "");
    }
}
