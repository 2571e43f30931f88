package oracle.sdovis.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers for style definitions: parse a text, read attributes, find child elements.
 */
public class XMLDOMParser {
    private Document doc;

    /**
     * Parses xml for the instance lookups; false when it is not well-formed.
     */
    public boolean parse(String xml) {
        try {
            this.doc = parseToDoc(xml);
            return true;
        } catch (StyleException e) {
            return false;
        }
    }

    /**
     * The attribute of the first element so named in the parsed text; null when there is none.
     */
    public String getAttribute(String elementName, String attrName) {
        NodeList nl = this.doc == null ? null : this.doc.getElementsByTagName(elementName);
        return nl == null || nl.getLength() == 0 ? null : getAttribute(nl.item(0), attrName);
    }

    public static Document parseToDoc(String xml) throws StyleException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new StyleException("cannot parse the style definition", e);
        }
    }

    /**
     * The attribute's value, or null when the node is not an element or lacks it.
     */
    public static String getAttribute(Node n, String attr) {
        return n instanceof Element && ((Element) n).hasAttribute(attr)
            ? ((Element) n).getAttribute(attr) : null;
    }

    /**
     * The first direct child element so named; null when there is none or parent is null.
     */
    public static Node getSubElement(Node parent, String name) {
        for (Node c = parent == null ? null : parent.getFirstChild(); c != null;
             c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name)) {
                return c;
            }
        }
        return null;
    }
}
