/*
 * Sync item for a map position that stores latitude and longitude as strings, saves them as XML
 * attributes, and opens them in a map app.
 */
package com.telvafen.mdm.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvafen.mdm.R;
import com.telvafen.mdm.status.AgentState;
import com.telvafen.mdm.ui.DialogManager;

import xml.ReportBuilder;
import xml.XmlUtils;

import org.w3c.dom.Element;

public final class LocationItem extends SyncItem {

    private String latitude;
    private String longitude;

    @Override
    public final void open(Context ctx) {
        // The same coordinates appear as the position and the query, so 48.1 and 11.5 give
        // geo:48.1,11.5?q=48.1,11.5.
        String strUri = String.format("geo:%s,%s?q=%s,%s", latitude , longitude, latitude , longitude);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(strUri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no installed app handles the geo URI, a prompt shows the error instead of calling
        // startActivity, which would throw.
        if (intent.resolveActivity(ctx.getPackageManager()) == null) {
            DialogManager.showPrompt(ctx, 13, ctx.getString(R.string.err_map_not_supported), false);
        } else {
            ctx.startActivity(intent);
        }
    }

    public final void setLatitude(String data)
    {
        latitude = data;
    }

    public final void setLongitude(String data)
    {
        longitude = data;
    }

    @Override
    public final int getKind() {
        // Kind 3 marks location items; messages are 1 and URLs 2.
        return 3;
    }

    @Override
    public final String getDisplayText() {
        return latitude + " : " + longitude;
    }

    @Override
    public final String toXml() {
        ReportBuilder builder = new ReportBuilder("rootNode");
        builder.addAttribute("latitude", latitude);
        builder.addAttribute("longitude", longitude);
        return builder.toText(false);
    }

    @Override
    public final void loadFromXml(String values) {
        Element node = AgentState.parseXml(values);
        // Reads back what toXml writes; missing attributes become empty strings.
        latitude = XmlUtils.getAttribute(node, "latitude", "");
        longitude = XmlUtils.getAttribute(node, "longitude", "");
    }
}
