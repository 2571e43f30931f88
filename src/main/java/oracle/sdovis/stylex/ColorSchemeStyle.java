package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * Shades of a colour scheme, one per bucket under Buckets.
 */
public class ColorSchemeStyle extends AdvancedStyle {
    public ColorSchemeStyle(Document doc) throws StyleException {
        super(doc, "ColorSchemeStyle", true);
    }
}
