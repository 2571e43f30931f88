package oracle.sdovis.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.MapMaker;
import oracle.sdovis.SRS;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSUtil;
import oracle.spatial.geometry.JGeometry;

/**
 * Static helpers shared by the engine.
 */
public class Util {
    private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.\\d");

    /**
     * Splits s at each sep, trimming the pieces.
     */
    public static ArrayList<String> splitBy(String s, String sep) {
        ArrayList<String> list = new ArrayList<>();
        for (String p : s.split(Pattern.quote(sep))) {
            list.add(p.trim());
        }
        return list;
    }

    /**
     * All bytes behind the URL; null when it cannot be read.
     */
    public static byte[] readBinaryFromURL(URL url) {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] readBinaryFromURL(String url) {
        try {
            return readBinaryFromURL(new URL(url));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** True for SRIDs of geographic lon/lat systems (EPSG 4000-4999 and the 8000s). */
    public static boolean isGeodetic(int srid) {
        return (srid >= 4000 && srid < 5000) || (srid >= 8000 && srid < 9000);
    }

    /** True for the full-extent window (an infinite or NaN bound). */
    public static boolean isFullExtent(double xl, double yl, double xh, double yh) {
        return MapMaker.isSpecial(xl, yl, xh, yh);
    }

    /**
     * mbr {xl, yl, xh, yh} transformed from fromSrid to toSrid: here for lon/lat and spherical
     * Mercator, otherwise in the Oracle database of conn; null when that fails.
     */
    public static double[] convertMBR(double[] mbr, int fromSrid, int toSrid, Connection conn) {
        UnaryOperator<double[]> t = SRS.transformer(fromSrid, toSrid);
        if (t != null) {
            double[] a = t.apply(new double[] {mbr[0], mbr[1]});
            double[] b = t.apply(new double[] {mbr[2], mbr[3]});
            return new double[] {a[0], a[1], b[0], b[1]};
        }
        if (conn == null) {
            return null;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT SDO_CS.TRANSFORM(SDO_GEOMETRY(2003, ?, NULL, "
            + "SDO_ELEM_INFO_ARRAY(1, 1003, 3), SDO_ORDINATE_ARRAY(?, ?, ?, ?)), ?) FROM DUAL")) {
            ps.setInt(1, fromSrid);
            for (int i = 0; i < 4; i++) {
                ps.setDouble(i + 2, mbr[i]);
            }
            ps.setInt(6, toSrid);
            try (ResultSet rs = ps.executeQuery()) {
                JGeometry g = rs.next() ? JDBCUtil.loadGeometry(rs, 1, false) : null;
                return g == null ? null : g.getMBR();
            }
        } catch (Exception e) {
            log.warning("cannot convert MBR from SRID " + fromSrid + " to " + toSrid + ": " + e.getMessage());
            return null;
        }
    }

    /** g transformed to toSrid in the Oracle database of the named data source. */
    public static JGeometry processSRIDConversion(String dataSourceName, JGeometry g, int toSrid) throws Exception {
        Connection conn = DSUtil.getDBConnection(dataSourceName, null);
        try (PreparedStatement ps = conn.prepareStatement("SELECT SDO_CS.TRANSFORM(?, ?) FROM DUAL")) {
            ps.setObject(1, JGeometry.store(g, conn, createDBGeomDescriptors(conn)));
            ps.setInt(2, toSrid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? JDBCUtil.loadGeometry(rs, 1, false) : null;
            }
        } finally {
            DSUtil.closeDBConnection(conn, dataSourceName);
        }
    }

    /** The SQL type names of SDO_GEOMETRY and its parts, for JGeometry.store; Oracle only. */
    public static Object[] createDBGeomDescriptors(Connection conn) throws SQLException {
        if (!conn.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE")) {
            throw new SQLException("SDO_GEOMETRY values need an Oracle database");
        }
        return new Object[] {"MDSYS.SDO_GEOMETRY", "MDSYS.SDO_ELEM_INFO_ARRAY", "MDSYS.SDO_ORDINATE_ARRAY", "MDSYS.SDO_POINT_TYPE"};
    }

    /**
     * The pixels that size covers at the scale and SRS of vc; NaN when unknown (no SRS, full
     * extent, unknown unit).
     */
    public static double convertToPixelSize(SizeDefinition size, VisContext vc) {
        String u = size.getUnit() == null ? "px" : size.getUnit().toLowerCase();
        if (u.equals("px") || u.equals("pixel")) {
            return size.getSize();
        }
        double m = u.equals("m") ? 1 : u.equals("km") ? 1000 : u.equals("mile") ? 1609.344 : u.equals("ft") ? 0.3048 : Double.NaN;
        double scale = vc.getCurrentScale();
        if (vc.getSrs() == null || !Double.isFinite(scale) || scale <= 0) {
            return Double.NaN;
        }
        return size.getSize() * m / (vc.getSrs().getRatioScale(scale, null) * 0.0254 / 96);
    }

    /** The database's version banner; empty when it cannot be read. */
    public static String getDBVersion(Connection conn) {
        try {
            return conn.getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            return "";
        }
    }

    /** True when the first version number (n.n) of the banner is 11 or more. */
    public static boolean is11gOrAfter(String dbVersion) {
        Matcher m = dbVersion == null ? null : VERSION.matcher(dbVersion);
        return m != null && m.find() && Integer.parseInt(m.group(1)) >= 11;
    }

    /** The value of a column as a Field: a number for numeric types, else text (CLOBs read whole). */
    public static Field getFieldFromResultSet(int sqlType, ResultSet rs, int col) throws SQLException, IOException {
        switch (sqlType) {
        case Types.NUMERIC: case Types.DECIMAL: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
        case Types.BIGINT: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
            double d = rs.getDouble(col);
            return rs.wasNull() ? new Field((String) null) : new Field(d);
        case Types.CLOB:
            Clob c = rs.getClob(col);
            if (c == null) {
                return new Field((String) null);
            }
            try (Reader r = c.getCharacterStream()) {
                StringWriter w = new StringWriter();
                r.transferTo(w);
                return new Field(w.toString());
            }
        default:
            return new Field(rs.getString(col));
        }
    }

    /** Moves the session of conn to workspace ws (Oracle Workspace Manager; "LIVE" goes back). */
    public static void gotoWorkspace(Connection conn, String ws) throws SQLException {
        call(conn, "{call DBMS_WM.GotoWorkspace(?)}", ws);
    }

    /**
     * Moves the session to workspace ws as it was at date (read with format and, when not null,
     * nlsParam; as a timestamp with time zone when tsWtz).
     */
    public static void gotoWorkspaceDate(Connection conn, String ws, String date, String format, String nlsParam, boolean tsWtz) throws SQLException {
        gotoWorkspace(conn, ws);
        String f = tsWtz ? "TO_TIMESTAMP_TZ" : "TO_DATE";
        if (nlsParam == null) {
            call(conn, "{call DBMS_WM.GotoDate(" + f + "(?, ?))}", date, format);
        } else {
            call(conn, "{call DBMS_WM.GotoDate(" + f + "(?, ?, ?))}", date, format, nlsParam);
        }
    }

    /** Moves the session to the saved point savedPoint of workspace ws. */
    public static void gotoWorkspaceSavedPoint(Connection conn, String ws, String savedPoint) throws SQLException {
        gotoWorkspace(conn, ws);
        call(conn, "{call DBMS_WM.GotoSavepoint(?)}", savedPoint);
    }

    private static void call(Connection conn, String sql, String... args) throws SQLException {
        try (CallableStatement cs = conn.prepareCall(sql)) {
            for (int i = 0; i < args.length; i++) {
                cs.setString(i + 1, args[i]);
            }
            cs.execute();
        }
    }

    /** A circle polygon as a polygon of 64 vertices; other geometries unchanged. */
    public static JGeometry linearizeCircle(JGeometry g) {
        if (!g.isCircle()) {
            return g;
        }
        double[] c = JGeometry.circle(g.getOrdinatesArray());
        double[] o = new double[130];
        for (int i = 0; i <= 64; i++) {
            double a = 2 * Math.PI * (i % 64) / 64;
            o[2 * i] = c[0] + c[2] * Math.cos(a);
            o[2 * i + 1] = c[1] + c[2] * Math.sin(a);
        }
        return new JGeometry(2003, g.getSRID(), null, new int[] {1, 1003, 1}, o);
    }

    /** g turned by angle degrees (counter-clockwise) about (cx, cy); null for null. */
    public static JGeometry rotateGeometry(JGeometry g, double cx, double cy, double angle) {
        JSDOGeometry s = JSDOGeometry.recast(g);
        return s == null ? null : s.mapXY(xy -> rotate(xy, cx, cy, angle), s.getSRID());
    }

    /** The bounds of the MBR turned by angle degrees about its centre; null when it is infinite. */
    public static double[] rotateMBR(double xl, double yl, double xh, double yh, double angle) {
        if (isFullExtent(xl, yl, xh, yh)) {
            return null;
        }
        double[] r = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (double[] p : new double[][] {{xl, yl}, {xh, yl}, {xh, yh}, {xl, yh}}) {
            double[] q = rotate(p, (xl + xh) / 2, (yl + yh) / 2, angle);
            r[0] = Math.min(r[0], q[0]);
            r[1] = Math.min(r[1], q[1]);
            r[2] = Math.max(r[2], q[0]);
            r[3] = Math.max(r[3], q[1]);
        }
        return r;
    }

    private static double[] rotate(double[] p, double cx, double cy, double angle) {
        double a = Math.toRadians(angle);
        double dx = p[0] - cx;
        double dy = p[1] - cy;
        return new double[] {cx + dx * Math.cos(a) - dy * Math.sin(a), cy + dx * Math.sin(a) + dy * Math.cos(a)};
    }
}
