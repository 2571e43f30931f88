package oracle.sdovis.style;

import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.util.Util;

/**
 * A theme's styling rule: the feature style, the label column (or label function) and label
 * style, the attribute columns the styles read, and the rendering rules.
 */
public class StylingRule {
    private final String featureStyleName;
    private final String labelColumn;
    private final String labelFunction;
    private final String labelStyleName;
    private final String attributeColumns;
    private final RenderingRule[] renderingRules;

    /**
     * Any argument may be null; attributeColumns is a comma list.
     */
    public StylingRule(String featureStyleName, String labelColumn, String labelFunction,
                       String labelStyleName, String attributeColumns,
                       RenderingRule[] renderingRules) {
        this.featureStyleName = featureStyleName;
        this.labelColumn = labelColumn;
        this.labelFunction = labelFunction;
        this.labelStyleName = labelStyleName;
        this.attributeColumns = attributeColumns;
        this.renderingRules = renderingRules;
    }

    public String getFeatureStyleName() {
        return this.featureStyleName;
    }

    public String getLabelColumn() {
        return this.labelColumn;
    }

    public String getLabelFunction() {
        return this.labelFunction;
    }

    public String getLabelStyleName() {
        return this.labelStyleName;
    }

    /**
     * The attribute columns, or null when there are none.
     */
    public String[] getAttributeColumnsAsArray() {
        return this.attributeColumns == null ? null
            : Util.splitBy(this.attributeColumns, ",").toArray(new String[0]);
    }

    public RenderingRule[] getRenderingRules() {
        return this.renderingRules;
    }
}
