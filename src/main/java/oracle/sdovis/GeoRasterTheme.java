package oracle.sdovis;

/**
 * A theme drawn from raster data stored in the database.
 */
public class GeoRasterTheme extends Theme {
    public GeoRasterTheme(String name, String dataSourceName) {
        super(name, dataSourceName, null);
    }
}
