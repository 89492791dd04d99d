/*
 * Asks the server for the session's data-usage baseline as request type 23 and adopts it locally.
 * The returned dataUsageId is always stored in the roaming info. The four traffic counters become
 * the new baseline only when that id matches the stored one, or when no id is stored yet (-1).
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;
import xml.XmlUtils;

import com.telvafen.mdm.network.Prefs;

import org.w3c.dom.Element;

public final class DataUsageRequest extends ServerRequest
{
    public DataUsageRequest(final Context context) {
        super(context);
    }
    
    @Override
    protected final boolean handleResponse(final Element element) {
        final long usageId = XmlUtils.getLong(element, "dataUsageId");
        final long dataUsageId = Prefs.getDataUsageId(this.context);
        AgentState.instance.getDataRoamingInfo(this.context).setUsageId(usageId);
        // Example: stored -1 with server id 5, or stored 5 with server id 5, adopts the counters.
        // Stored 5 with server id 6 updates only the id.
        if (usageId == dataUsageId || dataUsageId == -1L) {
            final long wifiTx = XmlUtils.getLong(element, "wifiTx");
            final long wifiRx = XmlUtils.getLong(element, "wifiRx");
            final long cellTx = XmlUtils.getLong(element, "cellTx");
            final long cellRx = XmlUtils.getLong(element, "cellRx");
            AgentState.instance.getDataRoamingInfo(this.context).setBaseline(usageId, wifiTx, wifiRx, cellTx, cellRx);
        }
        return true;
    }
    
    /**
     * MODE_DATA makes buildRequest attach traffic counters, but only if the send-data-usage
     * setting allows it.
     */
    public final int getRequiredFlags() {
        return MODE_DATA;
    }
    
    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
    }
    
    public final int getRequestType() {
        return 23;
    }
}
