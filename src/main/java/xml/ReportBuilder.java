package xml;

import java.nio.charset.StandardCharsets;

/** The root element of a request document or of a stored item's data. */
public class ReportBuilder extends ReportElement {

    public ReportBuilder(String rootName) {
        super(rootName);
    }

    public final byte[] toBytes() {
        return toText(false).getBytes(StandardCharsets.UTF_8);
    }
}
