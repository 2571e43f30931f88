package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * A bar chart per feature; its bars may name their styles.
 */
public class BarChartStyle extends AdvancedStyle {
    public BarChartStyle(Document doc) throws StyleException {
        super(doc, "BarChartStyle", false);
    }
}
