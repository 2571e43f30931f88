package oracle.sdovis;

/**
 * The tile layers of a data source, loaded from its TileLayerTable or TileLayerCatalog (nothing loads them yet).
 */
public class TileLayerCache {
    private final String dsName;
    private final Object store;

    /** store is the source's TileLayerTable or TileLayerCatalog. */
    public TileLayerCache(String dsName, Object store) {
        this.dsName = dsName;
        this.store = store;
    }
}
