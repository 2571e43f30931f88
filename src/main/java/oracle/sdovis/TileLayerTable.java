package oracle.sdovis;

/**
 * The tile layer definitions of a database source, kept in the table it names (nothing reads them yet).
 */
public class TileLayerTable {
    private final String dsName;
    private final String tableName;

    public TileLayerTable(String dsName, String tableName) {
        this.dsName = dsName;
        this.tableName = tableName;
    }
}
