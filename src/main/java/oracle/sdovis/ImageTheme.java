package oracle.sdovis;

/**
 * A theme drawn from images stored in a table.
 */
public class ImageTheme extends Theme {
    public ImageTheme(String name, String dataSourceName) {
        super(name, dataSourceName, null);
    }
}
