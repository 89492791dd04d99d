/*
 * Sync item holding a single URL, saved as the "url" XML attribute and opened in the app's URL
 * screen.
 */
package com.telvafen.mdm.model;

import android.content.Context;
import android.content.Intent;

import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.UIUrl;

import xml.ReportBuilder;
import xml.XmlUtils;

import org.w3c.dom.Element;

  public final class UrlItem extends SyncItem {

    private String url;

    @Override
    public final void open(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, UIUrl.class);
        // The screen receives the URL through the "url" extra; NEW_TASK allows starting from a
        // non-activity context.
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public final void setUrl(String sValue)
    {
        url = sValue;
    }

    @Override
    public final int getKind() {
        // Kind 2 marks URL items.
        return 2;
    }

    @Override
    public final String getDisplayText() {
        return url;
    }

    @Override
    public final String toXml() {
        ReportBuilder builder = new ReportBuilder("rootNode");
        builder.addAttribute("url", url);
        return builder.toText(false);
    }

    @Override
    public final void loadFromXml(String values) {
        Element node = AgentState.parseXml(values);
        // A missing attribute loads as an empty string.
        url = XmlUtils.getAttribute(node, "url", "");
    }
}
