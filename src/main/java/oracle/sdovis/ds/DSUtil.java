package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.VisContext;

/**
 * Connections of registered database sources, by data source name.
 */
public class DSUtil {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);

    /**
     * A connection of the named source, to be given back through closeDBConnection; null when the
     * source has none free. A failure is logged and thrown.
     */
    public static Connection getDBConnection(String dsName, VisContext vc) throws Exception {
        DataSourceI ds = DSManager.get(dsName);
        if (!(ds instanceof AbstractDBDataSource))
            throw new DataException("data source " + dsName + (ds == null ? " is not registered." : " is not a database."));
        try {
            return ((AbstractDBDataSource)ds).getConnection();
        } catch (SQLException e) {
            log.log(Level.SEVERE, "[datasource:" + dsName + "] cannot get a connection: " + e.getMessage(), e);
            throw e;
        }
    }

    /** Gives a connection back to its source; failures are logged. */
    public static void closeDBConnection(Connection conn, String dsName) {
        if (conn == null)
            return;
        try {
            DataSourceI ds = DSManager.get(dsName);
            if (ds instanceof AbstractDBDataSource)
                ((AbstractDBDataSource)ds).closeConnection(conn);
            else
                conn.close();
        } catch (SQLException e) {
            log.log(Level.WARNING, "[datasource:" + dsName + "] cannot close a connection: " + e.getMessage(), e);
        }
    }
}
