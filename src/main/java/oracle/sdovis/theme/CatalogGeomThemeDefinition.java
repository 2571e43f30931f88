package oracle.sdovis.theme;

import java.util.Hashtable;

import oracle.mapviewer.share.Field;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.FeatureSet;
import oracle.sdovis.style.StylingRule;

/**
 * Definition of a theme whose features are the GeoJSON data that a catalog data source holds under
 * the theme's name. The whole data is loaded once into an indexed feature set kept here, so every
 * producer of the theme shares it.
 */
public class CatalogGeomThemeDefinition extends ThemeDefinition {
    /**
     * 2 = pin all, 3 = no caching; a catalog theme is always held whole in memory.
     */
    int cachingMode = 2;
    private final int srid;
    private final StylingRule[] stylingRules;
    private final Field[] identifiableColumns;
    private FeatureSet featureSet;
    /**
     * Geometry cache group name per SRID.
     */
    private final Hashtable<Integer, String> sRidCache = new Hashtable<Integer, String>();

    /**
     * srid is that of the theme's geometries; only the first styling rule is applied to the
     * features. identifiableColumns name the properties shown for a feature (or null).
     */
    public CatalogGeomThemeDefinition(String name, String dataSourceName, int srid,
            StylingRule[] stylingRules, Field[] identifiableColumns) {
        this.name = name;
        this.dataSourceName = dataSourceName;
        this.srid = srid;
        this.stylingRules = stylingRules;
        this.identifiableColumns = identifiableColumns;
    }

    public String getFeatureStyleName() {
        return this.stylingRules == null || this.stylingRules.length == 0 ? null
                : this.stylingRules[0].getFeatureStyleName();
    }

    public int getSrid() {
        return this.srid;
    }

    public StylingRule[] getStylingRules() {
        return this.stylingRules;
    }

    public Field[] getIdentifiableColumns() {
        return this.identifiableColumns;
    }

    /**
     * The catalog names no resource bundle for translating labels.
     */
    public String getResourceClassName() {
        return null;
    }

    /**
     * The catalog keeps a theme's data under the theme name.
     */
    public String getBaseTable() {
        return this.name;
    }

    /**
     * The GeoJSON member holding a feature's geometry.
     */
    public String getGeomColumn() {
        return "geometry";
    }

    /**
     * A feature is keyed by its "_id" alone.
     */
    public int getNumKeyColumns() {
        return 1;
    }

    public int getCachingMode() {
        return this.cachingMode;
    }

    /**
     * The indexed features, or null until they are loaded.
     */
    public FeatureSet getFeatureSet() {
        return this.featureSet;
    }

    public void setFeatureSet(FeatureSet fs) {
        this.featureSet = fs;
    }

    /**
     * The spatial index of the theme, which is its loaded feature set; null until loaded.
     */
    public FeatureSet getTree() {
        return this.featureSet;
    }

    public String getCacheSubRegionName() {
        return "CATALOG#" + this.dataSourceName;
    }

    /**
     * Name of the geometry cache group for the theme's own SRID.
     */
    public String getCacheGroupName() {
        return getBaseTable() + "_" + getGeomColumn() + "_PDT_GEOM#" + this.dataSourceName;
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
        String group = getBaseTable() + "_" + getGeomColumn() + "_" + srid + "_PDT_GEOM#" + this.dataSourceName;
        CacheMgr2.createGeomGroup(getCacheSubRegionName(), group, 0, this.cachingMode == 2);
        this.sRidCache.put(srid, group);
        return CacheMgr2.getGroup(getCacheSubRegionName(), group) != null;
    }
}
