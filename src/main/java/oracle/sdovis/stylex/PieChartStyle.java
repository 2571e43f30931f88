package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * A pie chart per feature; its slices may name their styles.
 */
public class PieChartStyle extends AdvancedStyle {
    public PieChartStyle(Document doc) throws StyleException {
        super(doc, "PieChartStyle", false);
    }
}
