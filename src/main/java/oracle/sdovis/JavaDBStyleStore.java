package oracle.sdovis;

import java.sql.SQLException;

import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.AllStyleTable;

/**
 * The styles of a JavaDB source, in the USER_SDO_STYLES table of the JavaDB schema
 * (javadb-schema.sql).
 */
public class JavaDBStyleStore extends AllStyleTable {
    /** Opens the database once, so that a missing one or its schema is created now. */
    public JavaDBStyleStore(String dsName) throws SQLException {
        super(dsName, "USER_SDO_STYLES", "");
        try {
            DSUtil.closeDBConnection(DSUtil.getDBConnection(dsName, null), dsName);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
