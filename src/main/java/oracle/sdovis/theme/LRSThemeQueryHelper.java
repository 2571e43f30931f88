package oracle.sdovis.theme;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sdovis.VisContext;
import oracle.sdovis.query.SDOBoxFilter;

/**
 * Builds and prepares the query of a linear-referencing theme, in the column layout of a
 * predefined theme. On Oracle the measured geometries are read through
 * SDO_LRS.CONVERT_TO_STD_GEOM and the rows are filtered by the request's query window; on JavaDB
 * the geometry column is read as stored, with no spatial filter.
 */
public class LRSThemeQueryHelper extends PredGeomThemeQueryHelper {

    public LRSThemeQueryHelper(LRSThemeDefinition def) {
        super(def);
    }

    public String buildQueryString(boolean isFullExtent, VisContext vc, boolean isOracleDB) {
        return buildQueryString(isFullExtent, windowFilter(vc), vc, isOracleDB);
    }

    /**
     * vc null: no window filter is bound.
     */
    public PreparedStatement prepare(Connection conn, String sql, Object[] binds, VisContext vc)
            throws SQLException {
        return prepare(conn, sql, windowFilter(vc), binds, vc);
    }

    @Override
    protected String getGeomSelect(boolean isOracleDB) {
        return isOracleDB ? "SDO_LRS.CONVERT_TO_STD_GEOM(" + getGeomColumn() + ")" : getGeomColumn();
    }

    private SDOBoxFilter windowFilter(VisContext vc) {
        Rectangle2D w = vc == null ? null : vc.getQueryWindow();
        if (w == null) {
            return null;
        }
        SDOBoxFilter filter = new SDOBoxFilter(this.def.getDataSourceName(), getGeomColumn());
        filter.setFilterBox(w.getMinX(), w.getMinY(), w.getMaxX(), w.getMaxY(), vc.getMasterSRID());
        return filter;
    }
}
