package oracle.sdovis.theme;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.Field;
import oracle.sdovis.VisContext;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.StylingRule;

/**
 * Builds and prepares the query of a predefined geometry theme: one SELECT per styling rule,
 * joined by UNION ALL, each giving the key columns, the geometry, the rule's feature style, label,
 * label style and label flag, the rule tag "RULE#index" and the attribute columns, in the order
 * the producer reads them. Style names and bind values are bound; the spatial condition comes from
 * the SpatialOp (none on JavaDB).
 */
public class PredGeomThemeQueryHelper {
    protected final PredGeomThemeDefinition def;

    public PredGeomThemeQueryHelper(PredGeomThemeDefinition def) {
        this.def = def;
    }

    public String getGeomColumn() {
        return this.def.getGeomColumn();
    }

    /**
     * The theme's query; op (a window filter or a spatial operator) is left out when fullExtent is
     * set, when it is null or when the database has no spatial condition for it.
     */
    public String buildQueryString(boolean fullExtent, SpatialOp op, VisContext vc, boolean isOracleDB) {
        String spatial = fullExtent || op == null ? null : op.getSQLCondition(isOracleDB);
        String where = this.def.getQueryCondition();
        if (spatial != null) {
            where = where == null ? spatial : "(" + where + ") AND " + spatial;
        }
        StringBuilder attrs = new StringBuilder();
        for (String column : attributeColumns()) {
            attrs.append(", ").append(column);
        }
        StylingRule[] rules = this.def.getStylingRules();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rules.length; i++) {
            String label = rules[i].getLabelColumn();
            sb.append(i > 0 ? " UNION ALL SELECT " : "SELECT ").append(String.join(", ", this.def.getKeyColumns()))
                    .append(", ").append(getGeomSelect(isOracleDB)).append(", CAST(? AS VARCHAR(128)), ")
                    .append(label == null ? "CAST(NULL AS VARCHAR(128))" : label)
                    .append(", CAST(? AS VARCHAR(128)), ").append(label == null ? 0 : 1)
                    .append(", 'RULE#").append(i).append("'").append(attrs)
                    .append(" FROM ").append(this.def.getBaseTable());
            if (where != null) {
                sb.append(" WHERE ").append(where);
            }
        }
        return sb.toString();
    }

    /**
     * The select expression of the geometry.
     */
    protected String getGeomSelect(boolean isOracleDB) {
        return this.def.getGeomColumn();
    }

    /**
     * Prepares sql (from buildQueryString) and binds, for each rule, its style names, then the
     * theme's bind values and the values of op when sql holds its condition.
     */
    public PreparedStatement prepare(Connection conn, String sql, SpatialOp op, Object[] binds, VisContext vc)
            throws SQLException {
        boolean isOracleDB = conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") >= 0;
        String spatial = op == null ? null : op.getSQLCondition(isOracleDB);
        boolean bindOp = spatial != null && sql.indexOf(spatial) >= 0;
        boolean bindTheme = this.def.getQueryCondition() != null && binds != null;
        PreparedStatement ps = conn.prepareStatement(sql);
        int idx = 1;
        for (StylingRule r : this.def.getStylingRules()) {
            ps.setString(idx++, r.getFeatureStyleName());
            ps.setString(idx++, r.getLabelStyleName());
            for (int b = 0; bindTheme && b < binds.length; b++) {
                ps.setObject(idx++, binds[b]);
            }
            if (bindOp) {
                idx = op.bindValues(ps, idx, isOracleDB);
            }
        }
        return ps;
    }

    /**
     * The identifiable columns, then the columns the styling rules use, each once.
     */
    private List<String> attributeColumns() {
        List<String> cols = new ArrayList<String>();
        Field[] ids = this.def.getIdentifiableColumns();
        for (int i = 0; ids != null && i < ids.length; i++) {
            addColumn(cols, ids[i].getName());
        }
        for (StylingRule r : this.def.getStylingRules()) {
            String[] ruleColumns = r.getAttributeColumnsAsArray();
            for (int i = 0; ruleColumns != null && i < ruleColumns.length; i++) {
                addColumn(cols, ruleColumns[i]);
            }
        }
        return cols;
    }

    private static void addColumn(List<String> cols, String c) {
        for (String s : cols) {
            if (s.equalsIgnoreCase(c)) {
                return;
            }
        }
        cols.add(c);
    }
}
