package unnamed;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlDocument extends Node {
    private int rootIndex = -1;

    /**
     * An element child records the root's child index; inserting at or before the root shifts it up by
     * one, e.g. root 2 with an insert at 1 becomes 3.
     */
    public final void addChild(int index, int eventType, Object data) {
        if (eventType == ELEMENT) {
            rootIndex = index;
        } else if (rootIndex >= index) {
            rootIndex++;
        }
        super.addChild(index, eventType, data);
    }

    public final void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.nextToken();
        parser.getProperty("http://xmlpull.org/v1/doc/properties.html#xmldecl-standalone");
        super.parse(parser);
        // Anything other than the document's end after the body means content follows the root element.
        if (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            throw new RuntimeException("Document end expected!");
        }
    }

    /**
     * Throws instead of returning null when no element child was seen.
     */
    public final Element getRootElement() {
        if (rootIndex == -1) {
            throw new RuntimeException("Document has no root element!");
        }
        return (Element) getChild(rootIndex);
    }
}
