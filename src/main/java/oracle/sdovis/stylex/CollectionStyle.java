package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * Draws a feature with each of the styles it names, in order.
 */
public class CollectionStyle extends AdvancedStyle {
    public CollectionStyle(Document doc) throws StyleException {
        super(doc, "CollectionStyle", false);
    }
}
