package oracle.sdovis;

/**
 * The tile layer definitions of a catalog source, kept in its tile layers file (nothing reads them yet).
 */
public class TileLayerCatalog {
    private final String dsName;
    private final String tileLayersFileName;

    public TileLayerCatalog(String dsName, String tileLayersFileName) {
        this.dsName = dsName;
        this.tileLayersFileName = tileLayersFileName;
    }
}
