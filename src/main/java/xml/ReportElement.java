/*
 * Models an XML element tree in memory and writes it as text on demand. addText, addNumber and
 * addBoolean each add a child element holding one text value, and addAttribute records attributes
 * in insertion order. toText walks the tree recursively. An element with text is written with that
 * text alone, and one with neither text nor children is written self-closed. Attribute values and
 * text are escaped, with line breaks and tabs written as character references.
 */
package xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element of a request or stored item: attributes, text children and nested elements, written out
 * only when the document is serialized, so an element may be added before it is filled.
 */
public class ReportElement {
    private final String name;
    /**
     * LinkedHashMap keeps attributes in the order they were added. Adding a key again replaces its
     * value but keeps its first position.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    /**
     * Holds only ReportElement objects, since write casts each one.
     */
    private final List<Object> children = new ArrayList<Object>();
    /**
     * null marks an element without text. addText sets at least the empty string, so such a child
     * is written <key></key> rather than <key/>.
     */
    private String text;

    public ReportElement(String name) {
        this.name = name;
    }

    public final void addAttribute(String key, String value) {
        // A null value becomes an empty attribute, key="".
        attributes.put(key, value == null ? "" : value);
    }

    /** A child element holding text. */
    public final void addText(String key, String value) {
        ReportElement child = new ReportElement(key);
        child.text = value == null ? "" : value;
        children.add(child);
    }

    public final void addNumber(String key, long value) {
        addText(key, Long.toString(value));
    }

    /** Booleans are written as "1" / "0", as TrackedValue reports them. */
    public final void addBoolean(String key, boolean value) {
        addText(key, value ? "1" : "0");
    }

    public final void addChild(ReportElement child) {
        children.add(child);
    }

    public final String toText(boolean pretty) {
        StringBuilder out = new StringBuilder();
        write(out, pretty, 0);
        return out.toString();
    }

    /**
     * With pretty set, each level is indented two spaces per depth and children start on new
     * lines; otherwise the output is one line. For example, root a with text child b holding x
     * writes <a><b>x</b></a>, or in pretty form <a>, a newline, two spaces and <b>x</b>, a
     * newline, then </a>.
     */
    private void write(StringBuilder out, boolean pretty, int depth) {
        if (pretty) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
        }
        out.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        // Text takes precedence: an element with text is written with it and without any children.
        if (text == null && children.isEmpty()) {
            out.append("/>");
        } else if (text != null) {
            out.append('>').append(escape(text)).append("</").append(name).append('>');
        } else {
            out.append('>');
            for (Object child : children) {
                if (pretty) {
                    out.append('\n');
                }
                ((ReportElement) child).write(out, pretty, depth + 1);
            }
            if (pretty) {
                out.append('\n');
                for (int i = 0; i < depth; i++) {
                    out.append("  ");
                }
            }
            out.append("</").append(name).append('>');
        }
    }

    /**
     * Each character is replaced on its own, so an entity produced here is never escaped again.
     * For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;, and apostrophes stay as they are
     * because attributes use double quotes.
     */
    static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\n': out.append("&#10;"); break;
            case '\r': out.append("&#13;"); break;
            case '\t': out.append("&#9;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }
}
