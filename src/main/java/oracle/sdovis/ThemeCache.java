package oracle.sdovis;

/**
 * The themes of a data source, loaded from its ThemeTable or ThemeCatalog (nothing loads them yet).
 */
public class ThemeCache {
    private final String dsName;
    private final int maxSize;
    private final Object store;

    /** store is the source's ThemeTable or ThemeCatalog. */
    public ThemeCache(String dsName, int maxSize, Object store) {
        this.dsName = dsName;
        this.maxSize = maxSize;
        this.store = store;
    }
}
