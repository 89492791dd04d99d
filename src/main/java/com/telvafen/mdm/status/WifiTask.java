/*
 * Builds request 17 with the session id and a wifi element filled by
 * WifiConfigExecutor.exportNetworks, then turns the reply into a WifiInfo2. Network elements
 * directly under the reply go to the networks list, and those under each remove child go to the
 * removal list. WifiConfigExecutor.applyAndKeep applies the WifiInfo2 and stores it under command
 * 17, so execute(17) can apply it again later. The request's result is whether applying succeeded.
 */
package com.telvafen.mdm.status;

import android.content.Context;

import xml.ReportBuilder;
import xml.ReportElement;
import xml.XmlUtils;

import com.telvafen.mdm.network.EventRecord;
import com.telvafen.mdm.network.Prefs;
import com.telvafen.mdm.objectexecutors.WifiConfigExecutor;
import com.telvafen.mdm.objects.WifiInfo2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;

/**
 * Command 17: reports the device's own Wi-Fi networks and applies the managed networks of the reply
 * (network elements with id, type, name, key and hidden; those under remove are taken off).
 */
public final class WifiTask extends ServerRequest {
    public WifiTask(final Context context) {
        super(context);
    }

    protected final void addParams(final ReportBuilder reportBuilder) {
        reportBuilder.addText("sessionId", Prefs.instance.getSessionId(super.context));
        final ReportElement wifi = new ReportElement("wifi");
        // The executor fills the wifi element before it is attached. ReportElement writes nothing
        // until serialization, so this order gives the same output as attaching first.
        new WifiConfigExecutor(super.context).exportNetworks(wifi);
        reportBuilder.addChild(wifi);
    }

    @Override
    protected final boolean handleResponse(final Element element) {
        if (element == null) {
            // A missing reply fails the request. An empty reply instead applies an empty
            // configuration.
            return false;
        }
        final WifiInfo2 info = new WifiInfo2();
        readNetworks(element, info.getNetworks());
        // Several remove elements all add to the same removal list.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if ("remove".equals(node.getNodeName())) {
                readNetworks((Element) node, info.getNetworksToRemove());
            }
        }
        return new WifiConfigExecutor(super.context).applyAndKeep(17, info);
    }

    private static void readNetworks(final Element parent, final ArrayList<EventRecord> list) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only network children count here; remove elements are read in the loop above.
            if (!"network".equals(node.getNodeName())) {
                continue;
            }
            final Element network = (Element) node;
            final EventRecord rec = new EventRecord();
            // Each network is held in EventRecord fields: id in timestamp, type in eventType, name
            // in tag, key in message and hidden in success. A missing or non-numeric id or type
            // throws NumberFormatException, which leaves handleResponse uncaught.
            rec.timestamp = XmlUtils.getLong(network, "id");
            rec.eventType = XmlUtils.getInt(network, "type");
            rec.tag = XmlUtils.getString(network, "name", "");
            rec.message = XmlUtils.getString(network, "key", "");
            rec.success = XmlUtils.getBoolean(network, "hidden");
            rec.level = 1;
            list.add(rec);
        }
    }

    public final int getRequestType() {
        return 17;
    }

    public final int getRequiredFlags() {
        return MODE_DEVICE;
    }
}
