package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * One marker (basemarker) drawn at a size per bucket under Buckets.
 */
public class VariableMarkerStyle extends AdvancedStyle {
    public VariableMarkerStyle(Document doc) throws StyleException {
        super(doc, "VariableMarkerStyle", true);
    }
}
