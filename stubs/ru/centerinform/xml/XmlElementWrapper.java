/*
 * Stand-in for the outside XML writer library that the cheque formats import; only the members
 * they call, written from those callers. Compiled from stubs/ (see README).
 */
package ru.centerinform.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes attributes on a DOM element of the given document.
 */
public class XmlElementWrapper {
    private final Document doc;
    private final Element element;

    public XmlElementWrapper(Document doc, Element element) {
        this.doc = doc;
        this.element = element;
    }

    /**
     * Sets the attribute on the wrapped element, replacing any attribute of that name.
     */
    public void setAttribute(String name, String value) {
        Attr attr = doc.createAttribute(name);
        attr.setValue(value);
        element.setAttributeNode(attr);
    }
}
