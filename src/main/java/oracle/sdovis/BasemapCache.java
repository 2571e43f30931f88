package oracle.sdovis;

/**
 * The base maps of a database source, loaded from its MapTable (nothing loads them yet).
 */
public class BasemapCache {
    private final String dsName;
    private final MapTable store;

    public BasemapCache(String dsName, MapTable store) {
        this.dsName = dsName;
        this.store = store;
    }
}
