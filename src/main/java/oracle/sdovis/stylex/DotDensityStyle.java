package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * Fills an area with dots (the marker it names), one per unit of a value.
 */
public class DotDensityStyle extends AdvancedStyle {
    public DotDensityStyle(Document doc) throws StyleException {
        super(doc, "DotDensityStyle", false);
    }
}
