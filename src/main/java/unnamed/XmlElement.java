package unnamed;

import org.kxml2.kdom.Element;

/**
 * A kXML2 kDOM element whose child elements are XmlElements too.
 */
public final class XmlElement extends Element {
    public XmlElement() {
        super();
    }

    public Element createElement(String namespace, String name) {
        XmlElement element = new XmlElement();
        element.setNamespace(namespace == null ? "" : namespace);
        element.setName(name);
        return element;
    }
}
