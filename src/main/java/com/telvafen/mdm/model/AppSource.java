/*
 * Holds one app download source, read from an XML element or built empty, and derives its type and
 * version from the URL. setUrl classifies the URL and, while the version is still 0, reads a
 * version number out of it, so once a version is known it stays.
 */
package com.telvafen.mdm.model;

import xml.XmlUtils;

import org.w3c.dom.Element;

public final class AppSource {

    private boolean enabled;
    private int version = 0;
    private int rank = -1;
    /**
     * Stays 0 until setUrl sees a nonempty URL: 1 for URLs starting with "market", 2 for any other
     * nonempty URL.
     */
    private int type = 0;
    private String label = "";
    private String url;
    private String name;
    private String packageName;

    public AppSource()
    {
        this("");
    }

    private AppSource(String location)
    {
        setUrl(location);
    }

    public AppSource(Element node)
    {
        // Reads the "loc" attribute first, defaulting to empty, so type and version are set before
        // name and package.
        setUrl(XmlUtils.getAttribute(node, "loc", ""));

        name = XmlUtils.getAttribute(node, "name", "");
        packageName = XmlUtils.getAttribute(node, "pkg", "");
    }

    public final void setUrl(String location) {
        url = location;

        // Location must not be null. An empty URL leaves type unchanged rather than resetting it.
        if (url.startsWith("market"))
            type = 1;
        else if (url.length() > 0)
            type = 2;

        // Only parses while no version is known, so setVersion or an earlier parse wins over later
        // URLs.
        if (version == 0) {
            parseVersion();
        }
    }

    public final String getUrl() {
        return url;
    }

    public final void setPackageName(String pkg) {
        packageName = pkg;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setLabel(String s) {
        label = s;
    }

    public final String getLabel() {
        return label;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public final int getVersion() {
        return version;
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public final int getRank() {
        return this.rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final String getName() {
        return (name == null) ? "" : name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Scans only type 2 URLs for "&v=" and reads up to the next "&" or the end, so a query of
     * "?id=9&v=42&x=1" yields 42. A value that is not a whole number leaves version as it was.
     */
    private boolean parseVersion() {
        boolean parsed = false;

        if (type == 2) {
            final String TAG = "&v=";

            int pos = url.indexOf(TAG);

            if (pos != -1) {
                pos += TAG.length();

                int posEnd = url.indexOf("&", pos);

                if (posEnd == -1) {
                    posEnd = url.length();
                }

                String sVersion = url.substring(pos, posEnd);
                try {
                    version = Integer.parseInt(sVersion);
                    parsed = true;
                } catch (Exception e) {
                }
            }
        }

        return parsed;
    }

    @Override
    public final String toString() {
        return packageName + "." + name + " - " + url;
    }
}
