package oracle.sdovis.theme;

import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import oracle.mapviewer.share.Field;
import oracle.sdovis.BufferedFeatureSet;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.FeatureSet;
import oracle.sdovis.GeoRectangle;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.style.StylingRule;

/**
 * Definition of a theme whose features are the rows of a database table: key columns, a geometry
 * column, styling rules and an optional query condition. It is shared by every producer of the
 * theme and holds the query helper, the caching mode and, once the theme is pinned, the in-memory
 * index of all its features.
 */
public class PredGeomThemeDefinition extends ThemeDefinition {
    /**
     * 1 = cache geometries, 2 = pin all features in memory, 3 = no caching.
     */
    int cachingMode;
    final String cacheSubRegionName;
    private final String baseTable;
    private final String[] keyColumns;
    private final String geomColumn;
    private final int srid;
    private final StylingRule[] stylingRules;
    private final String queryCondition;
    private Field[] identifiableColumns;
    private String highlightStyleName;
    private PredGeomThemeQueryHelper queryHelper;
    private FeatureSet tree;
    /**
     * Geometry cache group name per SRID.
     */
    private final Hashtable<Integer, String> sRidCache = new Hashtable<Integer, String>();

    /**
     * keyColumns identify a row (often just "rowid"); queryCondition is an SQL condition on the
     * base table whose ? are bound to the theme's bind values, or null. Every styling rule gives
     * the features it styles, so at least one is needed.
     */
    public PredGeomThemeDefinition(String name, String dataSourceName, String baseTable, String[] keyColumns,
            String geomColumn, int srid, StylingRule[] stylingRules, String queryCondition, int cachingMode) {
        this.name = name;
        this.dataSourceName = dataSourceName;
        this.baseTable = baseTable;
        this.keyColumns = keyColumns;
        this.geomColumn = geomColumn;
        this.srid = srid;
        this.stylingRules = stylingRules;
        this.queryCondition = queryCondition;
        this.cachingMode = cachingMode;
        this.cacheSubRegionName = "PDT#" + dataSourceName;
    }

    public String getFeatureStyleName() {
        return this.stylingRules[0].getFeatureStyleName();
    }

    public String getBaseTable() {
        return this.baseTable;
    }

    public String[] getKeyColumns() {
        return this.keyColumns;
    }

    public String getKeyColumn() {
        return this.keyColumns[0];
    }

    public int getNumKeyColumns() {
        return this.keyColumns.length;
    }

    public String getGeomColumn() {
        return this.geomColumn;
    }

    public int getSrid() {
        return this.srid;
    }

    public StylingRule[] getStylingRules() {
        return this.stylingRules;
    }

    public String getQueryCondition() {
        return this.queryCondition;
    }

    /**
     * The columns shown for a feature (name and display name), or null for none.
     */
    public Field[] getIdentifiableColumns() {
        return this.identifiableColumns;
    }

    public void setIdentifiableColumns(Field[] identifiableColumns) {
        this.identifiableColumns = identifiableColumns;
    }

    /**
     * Style of highlighted features, or null for the built-in highlight style.
     */
    public String getHighlightStyleName() {
        return this.highlightStyleName;
    }

    public void setHighlightStyleName(String highlightStyleName) {
        this.highlightStyleName = highlightStyleName;
    }

    /**
     * No resource bundle is configured for translating labels.
     */
    public String getResourceClassName() {
        return null;
    }

    public PredGeomThemeQueryHelper getQueryHelper() {
        return this.queryHelper;
    }

    public void setQueryHelper(PredGeomThemeQueryHelper queryHelper) {
        this.queryHelper = queryHelper;
    }

    public int getCachingMode() {
        return this.cachingMode;
    }

    public void setCachingMode(int cachingMode) {
        this.cachingMode = cachingMode;
    }

    public String getCacheSubRegionName() {
        return this.cacheSubRegionName;
    }

    /**
     * Name of the geometry cache group for the theme's own SRID.
     */
    public String getCacheGroupName() {
        return this.baseTable + "_" + this.geomColumn + "_PDT_GEOM#" + this.dataSourceName;
    }

    /**
     * Name of the geometry cache group for srid, or null when none was created.
     */
    public String getCacheGroupName(int srid) {
        return this.sRidCache.get(srid);
    }

    public Hashtable<Integer, String> getSRidCache() {
        return this.sRidCache;
    }

    /**
     * Creates (unless it exists) the geometry cache group for srid, pinned in caching mode 2, and
     * records its name; false when the group could not be had.
     */
    public boolean createCacheGroup(int srid) {
        String group = this.baseTable + "_" + this.geomColumn + "_" + srid + "_PDT_GEOM#" + this.dataSourceName;
        CacheMgr2.createGeomGroup(this.cacheSubRegionName, group, 0, this.cachingMode == 2);
        this.sRidCache.put(srid, group);
        return CacheMgr2.getGroup(this.cacheSubRegionName, group) != null;
    }

    /**
     * The index of all features of a pinned theme, or null until pinned.
     */
    public FeatureSet getTree() {
        return this.tree;
    }

    /**
     * Indexes all the theme's features in memory, which pins the theme.
     */
    public void buildRTree(List<StyledFeatureI> features) {
        BufferedFeatureSet fs = new BufferedFeatureSet(features.size());
        for (StyledFeatureI f : features) {
            fs.add(f);
        }
        fs.updateIndex();
        this.tree = fs;
    }

    /**
     * Copies of the pinned features whose bounding box meets the window; null when not pinned.
     */
    public Vector searchStyledFeatures(Rectangle2D w) {
        if (this.tree == null) {
            return null;
        }
        return new Vector<StyledFeatureI>(this.tree.anyInteract(
                new GeoRectangle(w.getMinX(), w.getMinY(), w.getMaxX(), w.getMaxY(), this.srid)).getAllFeatures());
    }
}
