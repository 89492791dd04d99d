package xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reads the child elements and attributes of a parsed server reply or stored item. */
public final class XmlUtils {

    private XmlUtils() {
    }

    /** The first child element of that name, or null. */
    public static Element getElement(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    public static boolean hasElement(Element parent, String name) {
        return getElement(parent, name) != null;
    }

    /** The child's text, or def when the child is missing. */
    public static String getString(Element parent, String name, String def) {
        Element child = getElement(parent, name);
        return child == null ? def : child.getTextContent().trim();
    }

    /** Throws NumberFormatException when the child is missing or not a number. */
    public static int getInt(Element parent, String name) {
        return Integer.parseInt(getString(parent, name, ""));
    }

    /** Throws NumberFormatException when the child is missing or not a number. */
    public static long getLong(Element parent, String name) {
        return Long.parseLong(getString(parent, name, ""));
    }

    /** "1" or "true" is true; anything else, a missing child included, is false. */
    public static boolean getBoolean(Element parent, String name) {
        String value = getString(parent, name, "");
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public static String getAttribute(Element element, String name, String def) {
        if (element == null || !element.hasAttribute(name)) {
            return def;
        }
        return element.getAttribute(name);
    }

    /**
     * A time in milliseconds from Unix seconds (as the server sends msgTime) or from "yyyy-MM-dd HH:mm:ss"
     * in UTC; 0 when the text is empty or unreadable.
     */
    public static long parseTime(String value) {
        if (value == null || value.length() == 0) {
            return 0L;
        }
        try {
            return Long.parseLong(value) * 1000L;
        } catch (NumberFormatException e) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(value).getTime();
            } catch (ParseException e2) {
                return 0L;
            }
        }
    }
}
