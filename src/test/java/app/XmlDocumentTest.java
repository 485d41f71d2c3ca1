/*
 * Checks one parse of a small document through XmlDocument with a kXML2 parser, reading the name,
 * an attribute, the child count, text and a child's class off the root it returns.
 */
package app;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;

import unnamed.XmlDocument;

/** XmlDocument reads a whole document through kXML2 and hands back its root element. */
public class XmlDocumentTest {
    @Test
    public void parsesADocumentAndReturnsItsRoot() throws Exception {
        KXmlParser parser = new KXmlParser();
        // The declaration and comment ahead of the root, and the newline after it, must not become
        // the root.
        parser.setInput(new StringReader("<?xml version=\"1.0\"?>\n<!-- servers -->\n"
                + "<config version=\"2\"><server name=\"a\">127.0.0.1</server><server name=\"b\"/></config>\n"));
        XmlDocument doc = new XmlDocument();
        doc.parse(parser);
        Element root = doc.getRootElement();
        assertEquals("config", root.getName());
        assertEquals("2", root.getAttributeValue(null, "version"));
        // Nothing stands between the two server tags, so exactly two children are expected, both
        // elements.
        assertEquals(2, root.getChildCount());
        assertEquals("a", root.getElement(0).getAttributeValue(null, "name"));
        assertEquals("127.0.0.1", root.getElement(0).getText(0));
        assertEquals(Element.class, root.getElement(1).getClass());
    }
}
