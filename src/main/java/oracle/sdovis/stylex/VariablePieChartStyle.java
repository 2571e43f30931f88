package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * Pie charts whose size follows the buckets under Buckets; slices may name their styles.
 */
public class VariablePieChartStyle extends AdvancedStyle {
    public VariablePieChartStyle(Document doc) throws StyleException {
        super(doc, "VariablePieChartStyle", true);
    }
}
