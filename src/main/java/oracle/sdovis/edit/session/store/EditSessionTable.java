package oracle.sdovis.edit.session.store;

/**
 * The edit sessions of a database source, kept in the table it names (nothing reads them yet).
 */
public class EditSessionTable {
    private final String dsName;
    private final String tableName;

    public EditSessionTable(String dsName, String tableName) {
        this.dsName = dsName;
        this.tableName = tableName;
    }
}
