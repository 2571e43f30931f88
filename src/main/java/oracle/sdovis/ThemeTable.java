package oracle.sdovis;

/**
 * The theme definitions of a database source, kept in the table it names (nothing reads them yet).
 */
public class ThemeTable {
    private final String dsName;
    private final String tableName;

    public ThemeTable(String dsName, String tableName) {
        this.dsName = dsName;
        this.tableName = tableName;
    }
}
