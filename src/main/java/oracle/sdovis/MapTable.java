package oracle.sdovis;

/**
 * The base map definitions of a database source, kept in the table it names (nothing reads them yet).
 */
public class MapTable {
    private final String dsName;
    private final String tableName;

    public MapTable(String dsName, String tableName) {
        this.dsName = dsName;
        this.tableName = tableName;
    }
}
