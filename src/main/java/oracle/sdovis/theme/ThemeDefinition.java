package oracle.sdovis.theme;

/**
 * Base of the theme definitions a Theme carries; each producer casts Theme.getDefinition() to its
 * own kind. Holds what every kind shares: name, data source and the heat-map flag.
 */
public abstract class ThemeDefinition {
    protected String name;
    protected String dataSourceName;
    /**
     * Set per request by the producers from ThemeUtils.isHeatMapTheme; picks the feature class.
     */
    protected boolean isHeatMapTheme;

    public String getName() {
        return this.name;
    }

    public String getDataSourceName() {
        return this.dataSourceName;
    }

    /**
     * Name of the style the theme's features are drawn with by default, or null.
     */
    public abstract String getFeatureStyleName();
}
