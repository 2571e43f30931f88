package oracle.sdovis.theme;

import oracle.sdovis.style.StylingRule;

/**
 * Definition of a linear-referencing theme: a table whose geometry column holds measured (LRS)
 * geometries, with the key columns, styling rules and query condition of a predefined theme. Its
 * features are not cached between requests.
 */
public class LRSThemeDefinition extends PredGeomThemeDefinition {

    public LRSThemeDefinition(String name, String dataSourceName, String baseTable, String[] keyColumns,
            String geomColumn, int srid, StylingRule[] stylingRules, String queryCondition) {
        super(name, dataSourceName, baseTable, keyColumns, geomColumn, srid, stylingRules, queryCondition, 3);
    }

    @Override
    public LRSThemeQueryHelper getQueryHelper() {
        return (LRSThemeQueryHelper) super.getQueryHelper();
    }
}
