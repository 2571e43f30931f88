package oracle.sdovis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.function.IntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;

/**
 * Reads a coordinate system from the database of a source: MDSYS.CS_SRS in Oracle, the CS_SRS
 * table of the JavaDB schema elsewhere.
 */
public class DBSRSStore implements IntFunction<SRS> {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    private final String dsName;

    public DBSRSStore(String dsName) {
        this.dsName = dsName;
    }

    /** The SRS of srid; null when it is unknown or cannot be read (logged). */
    public SRS apply(int srid) {
        Connection conn = null;
        try {
            conn = DSUtil.getDBConnection(this.dsName, null);
            if (conn == null)
                return null;
            String table = conn.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE") ? "MDSYS.CS_SRS" : "CS_SRS";
            try (PreparedStatement ps = conn.prepareStatement("SELECT WKTEXT FROM " + table + " WHERE SRID = ?")) {
                ps.setInt(1, srid);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? new SRS(srid, rs.getString(1)) : null;
                }
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "[datasource:" + this.dsName + "] cannot read SRID " + srid + ": " + e.getMessage(), e);
            return null;
        } finally {
            DSUtil.closeDBConnection(conn, this.dsName);
        }
    }
}
