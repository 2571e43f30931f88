package oracle.sdovis.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A spatial condition on a theme's geometry column, turned into SQL by the theme query helpers.
 */
public abstract class SpatialOp {
    protected final String dataSourceName;
    protected final String geomColumn;

    protected SpatialOp(String dataSourceName, String geomColumn) {
        this.dataSourceName = dataSourceName;
        this.geomColumn = geomColumn;
    }

    public String getDataSourceName() {
        return this.dataSourceName;
    }

    public String getGeomColumn() {
        return this.geomColumn;
    }

    /**
     * The condition, with a ? for each value bindValues sets, or null when the database cannot
     * filter (JavaDB has no spatial operators).
     */
    public abstract String getSQLCondition(boolean isOracleDB);

    /**
     * Binds the condition's values from index idx on; returns the next free index.
     */
    public abstract int bindValues(PreparedStatement ps, int idx, boolean isOracleDB) throws SQLException;
}
