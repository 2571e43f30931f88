package oracle.sdovis.style;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.mapviewer.share.style.StyleUtils;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.sdovis.DataException;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyleStore;
import oracle.sdovis.ds.DSUtil;

/**
 * The styles of a database source, read from a styles view (in Oracle ALL_SDO_STYLES, where a
 * style of the connected user wins over another owner's of the same name). A row's DEFINITION
 * (XML) and IMAGE are built into a style through StyleFactory.
 */
public class AllStyleTable implements StyleStore {
    protected final String dsName;
    private final String styleSql;

    public AllStyleTable(String dsName, String viewName) {
        this(dsName, viewName, " ORDER BY CASE WHEN OWNER = USER THEN 0 ELSE 1 END");
    }

    /** A store of the styles table, whose query ends with orderBy. */
    protected AllStyleTable(String dsName, String table, String orderBy) {
        this.dsName = dsName;
        this.styleSql = "SELECT DEFINITION, IMAGE FROM " + table + " WHERE NAME = ?" + orderBy;
    }

    /** Null when the table has no such style. */
    public Style getStyleObject(String name) throws DataException {
        Connection conn = null;
        try {
            conn = DSUtil.getDBConnection(this.dsName, null);
            if (conn == null)
                throw new DataException("no free connection of data source " + this.dsName);
            try (PreparedStatement ps = conn.prepareStatement(this.styleSql)) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next())
                        return null;
                    String def = rs.getString(1);
                    Blob img = rs.getBlob(2);
                    if (img == null)
                        return StyleFactory.createStyle(def, this.dsName, null);
                    return StyleFactory.createStyleObject(StyleUtils.getStyleTypeFromXML(def), def, img.getBytes(1, (int)img.length()));
                }
            }
        } catch (DataException e) {
            throw e;
        } catch (Exception e) {
            throw new DataException("cannot load style " + name + " of data source " + this.dsName, e);
        } finally {
            DSUtil.closeDBConnection(conn, this.dsName);
        }
    }

    /** The styles table holds no fonts: always null. */
    public TruetypeFont getTTFont(String name) {
        return null;
    }
}
