package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser of XmlDocument: kXML2's KXmlParser, with its errors reported as
 * XmlParseException.
 */
public final class XmlParser extends KXmlParser {
    public XmlParser() {
        super();
    }

    /** Checks that the current event is of the given type (and namespace and name when not null). */
    public final void reset(int type, String namespace, String name) throws IOException, XmlParseException {
        try {
            require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    /** Moves to the next token and returns its type. */
    public final int skipWhitespace() throws IOException, XmlParseException {
        try {
            return nextToken();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    public final Object readProperty(String name) {
        return getProperty(name);
    }

    /** The type of the current event (1 is the end of the document). */
    public final int getNextType() throws XmlParseException {
        try {
            return getEventType();
        } catch (XmlPullParserException e) {
            throw wrap(e);
        }
    }

    static XmlParseException wrap(XmlPullParserException e) {
        if (e instanceof XmlParseException) {
            return (XmlParseException) e;
        }
        return new XmlParseException(e.getMessage());
    }
}
