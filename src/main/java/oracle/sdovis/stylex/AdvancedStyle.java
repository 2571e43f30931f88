package oracle.sdovis.stylex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.sdovis.DataException;
import oracle.sdovis.StyleCache;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.util.Util;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the advanced styles, read from &lt;AdvancedStyle&gt;&lt;Kind ...&gt;. Any element
 * below the kind may name other styles in the attributes style, styles (a comma list),
 * basemarker or marker; resolveStyles finds each of them.
 */
public abstract class AdvancedStyle extends Style {
    private static final String[] REF_ATTRS = {"style", "styles", "basemarker", "marker"};

    protected final Element elem;
    private final List<String> refNames = new ArrayList<>();
    private final Hashtable<String, Style> refStyles = new Hashtable<>();

    /**
     * Reads AdvancedStyle/kind, which must hold a Buckets element when buckets is true.
     */
    protected AdvancedStyle(Document doc, String kind, boolean buckets) throws StyleException {
        this.elem = (Element) XMLDOMParser.getSubElement(
            XMLDOMParser.getSubElement(doc, "AdvancedStyle"), kind);
        if (this.elem == null
            || buckets && XMLDOMParser.getSubElement(this.elem, "Buckets") == null) {
            throw new StyleException("not an AdvancedStyle/" + kind + (buckets ? "/Buckets" : ""));
        }
        collectRefs(this.elem);
    }

    private void collectRefs(Element e) {
        for (String a : REF_ATTRS) {
            String v = XMLDOMParser.getAttribute(e, a);
            if (v != null) {
                for (String n : Util.splitBy(v, ",")) {
                    if (n.length() > 0) {
                        this.refNames.add(n);
                    }
                }
            }
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                collectRefs((Element) c);
            }
        }
    }

    /**
     * Finds every named style in dynStyles, then in sc; a name that neither holds fails.
     */
    @Override
    public void resolveStyles(StyleCache sc, Hashtable dynStyles) throws DataException {
        for (String n : this.refNames) {
            this.refStyles.put(n, findStyle(n, sc, dynStyles));
        }
    }

    /**
     * A referenced style by the name the definition uses, once resolved; else null.
     */
    public Style getStyle(String name) {
        return this.refStyles.get(name);
    }
}
