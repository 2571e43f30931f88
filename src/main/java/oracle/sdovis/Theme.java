package oracle.sdovis;

import oracle.sdovis.theme.ThemeDataProducer;
import oracle.sdovis.theme.ThemeDefinition;

/**
 * A layer of a map: its name, data source, stored definition, per-map decorator, the scale range
 * it is drawn (and labelled) in, and the producer that loads its features.
 */
public class Theme {
    private final String name;
    private final String dataSourceName;
    private final ThemeDefinition definition;
    private final ThemeDecorator decorator = new ThemeDecorator();
    private ThemeDataProducer dataProducer;
    private double[] renderScales = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
    private double[] labelScales = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
    private String scaleType = null;
    private boolean showLabels = true;
    private int fetchSize = 100;

    /**
     * dataSourceName should be the definition's, as connections are taken under the one and
     * released under the other; definition is null for themes without one (images, WMS).
     */
    public Theme(String name, String dataSourceName, ThemeDefinition definition) {
        this.name = name;
        this.dataSourceName = dataSourceName;
        this.definition = definition;
    }

    public Theme(ThemeDefinition definition) {
        this(definition.getName(), definition.getDataSourceName(), definition);
    }

    public String getName() {
        return this.name;
    }

    public String getDataSourceName() {
        return this.dataSourceName;
    }

    public ThemeDefinition getDefinition() {
        return this.definition;
    }

    public ThemeDecorator getDecorator() {
        return this.decorator;
    }

    public ThemeDataProducer getDataProducer() {
        return this.dataProducer;
    }

    public void setDataProducer(ThemeDataProducer p) {
        this.dataProducer = p;
    }

    /**
     * The theme is drawn at scales between the two values (in either order, ends included).
     */
    public void setScaleLimits(double a, double b) {
        this.renderScales = new double[] {Math.min(a, b), Math.max(a, b)};
    }

    /**
     * Labels are drawn at scales between the two values (in either order, ends included).
     */
    public void setLabelScaleLimits(double a, double b) {
        this.labelScales = new double[] {Math.min(a, b), Math.max(a, b)};
    }

    public boolean withinRenderScaleLimits(double scale) {
        return scale >= this.renderScales[0] && scale <= this.renderScales[1];
    }

    public boolean withinLabelScaleLimits(double scale) {
        return scale >= this.labelScales[0] && scale <= this.labelScales[1];
    }

    /**
     * "RATIO" (the very constant, callers compare with ==) when the limits are map ratios, null
     * when they are in the map's units.
     */
    public String getScaleType() {
        return this.scaleType;
    }

    public void setScaleType(String type) {
        this.scaleType = "RATIO".equalsIgnoreCase(type) ? "RATIO" : null;
    }

    public boolean isShowLabels() {
        return this.showLabels;
    }

    public void setShowLabels(boolean v) {
        this.showLabels = v;
    }

    /**
     * Rows fetched per database round trip.
     */
    public int getFetchSize() {
        return this.fetchSize;
    }

    public void setFetchSize(int n) {
        this.fetchSize = n;
    }

    /**
     * Releases the features its producer holds.
     */
    public void destroy() {
        if (this.dataProducer != null) {
            this.dataProducer.destroy();
        }
    }
}
