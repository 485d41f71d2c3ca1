package unnamed;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A kXML2 kDOM node whose child insertions go through onEvent and whose elements are XmlElements.
 */
public class XmlContainer extends Node {
    public XmlContainer() {
        super();
    }

    public void addChild(int index, int type, Object child) {
        onEvent(index, type, child);
    }

    /** Inserts a child of the given type (2 is an element) at index. */
    public void onEvent(int index, int type, Object child) {
        super.addChild(index, type, child);
    }

    public void parseDocument(XmlParser parser) throws IOException, XmlParseException {
        try {
            super.parse(parser);
        } catch (XmlPullParserException e) {
            throw XmlParser.wrap(e);
        }
    }

    public Element createElement(String namespace, String name) {
        XmlElement element = new XmlElement();
        element.setNamespace(namespace == null ? "" : namespace);
        element.setName(name);
        return element;
    }
}
