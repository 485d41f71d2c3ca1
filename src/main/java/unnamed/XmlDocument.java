package unnamed;

import java.io.IOException;

public final class XmlDocument extends XmlContainer {
    private int rootIndex = -1;

    /**
     * Type-2 events record the root's child index; inserting at or before the root shifts it up by
     * one, e.g. root 2 with an insert at 1 becomes 3.
     */
    public final void onEvent(int index, int eventType, Object data) {
        if (eventType == 2) {
            rootIndex = index;
        } else if (rootIndex >= index) {
            rootIndex++;
        }
        super.onEvent(index, eventType, data);
    }

    public final void parseDocument(XmlParser parser) throws IOException, XmlParseException {
        parser.reset(0, null, null);
        parser.skipWhitespace();
        parser.readProperty("http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone");
        super.parseDocument(parser);
        // Anything other than type 1 after the body means content follows the root element.
        if (parser.getNextType() != 1) {
            throw new RuntimeException("Document end expected!");
        }
    }

    /**
     * Throws instead of returning null when no type-2 child was seen.
     */
    public final XmlElement getRoot() {
        if (rootIndex == -1) {
            throw new RuntimeException("Document has no root element!");
        }
        return (XmlElement) getChild(rootIndex);
    }
}
