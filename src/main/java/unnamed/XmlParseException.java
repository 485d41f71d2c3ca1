package unnamed;

import org.xmlpull.v1.XmlPullParserException;

/**
 * XML syntax error, the kXML2 XmlPullParserException.
 */
public final class XmlParseException extends XmlPullParserException {
    public XmlParseException(String message) {
        super(message);
    }
}
