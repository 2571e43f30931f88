package oracle.sdovis.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Keeps the rows whose geometry's bounding box touches a rectangle (the index-only SDO_FILTER),
 * optionally leaving out geometries smaller than a minimum resolution.
 */
public class SDOBoxFilter extends SpatialOp {
    private double[] box;
    private int srid;
    private double minResolution = 0;

    public SDOBoxFilter(String dataSourceName, String geomColumn) {
        super(dataSourceName, geomColumn);
    }

    /**
     * srid 0 or less: the box has no SRID.
     */
    public void setFilterBox(double xl, double yl, double xh, double yh, int srid) {
        this.box = new double[] {xl, yl, xh, yh};
        this.srid = srid;
    }

    /**
     * Geometries smaller than res (in the box's units) are left out; 0 keeps all.
     */
    public void setMinResoultion(double res) {
        this.minResolution = res;
    }

    public String getSQLCondition(boolean isOracleDB) {
        if (!isOracleDB) {
            return null;
        }
        return "SDO_FILTER(" + this.geomColumn + ", SDO_GEOMETRY(2003, ?, NULL, SDO_ELEM_INFO_ARRAY(1, 1003, 3), "
                + "SDO_ORDINATE_ARRAY(?, ?, ?, ?)), ?) = 'TRUE'";
    }

    public int bindValues(PreparedStatement ps, int idx, boolean isOracleDB) throws SQLException {
        if (!isOracleDB) {
            return idx;
        }
        if (this.srid > 0) {
            ps.setInt(idx++, this.srid);
        } else {
            ps.setNull(idx++, Types.INTEGER);
        }
        for (double v : this.box) {
            ps.setDouble(idx++, v);
        }
        ps.setString(idx++, "querytype=WINDOW" + (this.minResolution > 0 ? " min_resolution=" + this.minResolution : ""));
        return idx;
    }
}
