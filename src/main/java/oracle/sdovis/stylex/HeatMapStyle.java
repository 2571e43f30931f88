package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * Draws the density of points as a heat map.
 */
public class HeatMapStyle extends AdvancedStyle {
    public HeatMapStyle(Document doc) throws StyleException {
        super(doc, "HeatMapStyle", false);
    }
}
