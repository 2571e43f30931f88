package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;

/**
 * Definition of a theme whose features are the rows of a SQL query. Each row's geometry comes
 * from a geometry column, or from point X/Y columns; label, key and identifiable columns add text
 * and attributes to the features.
 */
public class DynGeomThemeDefinition extends ThemeDefinition {
    private final String query;
    private final String spatialColumn;
    private final int srid;
    private final String featureStyleName;
    private String labelColumn;
    private String labelStyleName;
    private String labelAnnoTextTable;
    private String labelLeaderLineStyleName;
    private String keyColumn;
    private String pointXColumn;
    private String pointYColumn;
    private RenderingRule[] renderingRules;
    /**
     * Columns shown when a feature is identified, in this order; null = none.
     */
    Field[] identifiableColumns;
    /**
     * Passthrough: the query is run without a spatial filter (or with the window put in place of
     * its own "?, ?, ?, ?" placeholders).
     */
    private boolean passthrough;
    private boolean is9i;

    /**
     * spatialColumn may be null to take the query's (last) SDO_GEOMETRY column; srid 0 = none.
     */
    public DynGeomThemeDefinition(String name, String dataSourceName, String query,
            String spatialColumn, int srid, String featureStyleName) {
        this.name = name;
        this.dataSourceName = dataSourceName;
        this.query = query;
        this.spatialColumn = spatialColumn;
        this.srid = srid;
        this.featureStyleName = featureStyleName;
    }

    /**
     * annoTextTable names the table whose metadata describes an annotation-text label column, and
     * leaderLineStyleName the style of its leader lines (null = default line style).
     */
    public void setLabel(String labelColumn, String labelStyleName, String annoTextTable,
            String leaderLineStyleName) {
        this.labelColumn = labelColumn;
        this.labelStyleName = labelStyleName;
        this.labelAnnoTextTable = annoTextTable;
        this.labelLeaderLineStyleName = leaderLineStyleName;
    }

    public void setKeyColumn(String keyColumn) {
        this.keyColumn = keyColumn;
    }

    /**
     * Makes this an x/y theme: each row is a point built from the two columns.
     */
    public void setPointColumns(String xColumn, String yColumn) {
        this.pointXColumn = xColumn;
        this.pointYColumn = yColumn;
    }

    public void setRenderingRules(RenderingRule[] rules) {
        this.renderingRules = rules;
    }

    public void setIdentifiableColumns(Field[] columns) {
        this.identifiableColumns = columns;
    }

    /**
     * is9i selects the viewport-transform filter form for geodetic data.
     */
    public void setQueryOptions(boolean passthrough, boolean is9i) {
        this.passthrough = passthrough;
        this.is9i = is9i;
    }

    public String getQuery() {
        return this.query;
    }

    public String getSpatialColumn() {
        return this.spatialColumn;
    }

    public int getSrid() {
        return this.srid;
    }

    public String getFeatureStyleName() {
        return this.featureStyleName;
    }

    public String getLabelColumn() {
        return this.labelColumn;
    }

    public String getLabelStyleName() {
        return this.labelStyleName;
    }

    public String getLabelAnnoTextTable() {
        return this.labelAnnoTextTable;
    }

    public String getLabelLeaderLineStyleName() {
        return this.labelLeaderLineStyleName;
    }

    public String getKeyColumn() {
        return this.keyColumn;
    }

    public String getPointXColumn() {
        return this.pointXColumn;
    }

    public String getPointYColumn() {
        return this.pointYColumn;
    }

    public RenderingRule[] getRenderingRules() {
        return this.renderingRules;
    }

    public Field[] getIdentifiableColumns() {
        return this.identifiableColumns;
    }

    public boolean isPassthrough() {
        return this.passthrough;
    }

    public boolean is9i() {
        return this.is9i;
    }
}
