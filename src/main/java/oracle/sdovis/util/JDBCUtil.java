package oracle.sdovis.util;

import java.io.StringReader;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.ArrayParameter;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.stream.GeoJson2GeometryUtils;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.TextAttributesType;

/**
 * Reading geometries, annotation text and arrays through JDBC.
 */
public class JDBCUtil {
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The SDO_GEOMETRY in column col (Oracle), read through the standard Struct interface;
     * null for a null value. fastUnpickle asks for the driver's own decoder, which is not
     * available here, so it reads the same way.
     */
    public static JSDOGeometry loadGeometry(ResultSet rs, int col, boolean fastUnpickle) throws SQLException {
        return toGeometry((Struct) rs.getObject(col));
    }

    private static JSDOGeometry toGeometry(Struct s) throws SQLException {
        if (s == null) {
            return null;
        }
        Object[] a = s.getAttributes();
        double[] point = null;
        if (a[2] != null) {
            Object[] p = ((Struct) a[2]).getAttributes();
            point = new double[] {((Number) p[0]).doubleValue(), ((Number) p[1]).doubleValue()};
        }
        Object[] ei = a[3] == null ? null : (Object[]) ((Array) a[3]).getArray();
        Object[] o = a[4] == null ? null : (Object[]) ((Array) a[4]).getArray();
        int[] elemInfo = ei == null ? null : new int[ei.length];
        double[] ords = o == null ? null : new double[o.length];
        for (int i = 0; ei != null && i < ei.length; i++) {
            elemInfo[i] = ((Number) ei[i]).intValue();
        }
        for (int i = 0; o != null && i < o.length; i++) {
            ords[i] = ((Number) o[i]).doubleValue();
        }
        return new JSDOGeometry(((Number) a[0]).intValue(), a[1] == null ? 0 : ((Number) a[1]).intValue(), point, elemInfo, ords);
    }

    /**
     * The geometry in column col of a JavaDB table, stored as GeoJSON geometry text; its SRID is
     * the text's "srid" member (0 when absent). Null for a null value or an unknown geometry.
     */
    public static JSDOGeometry loadGeometryFromJavaDB(ResultSet rs, int col) throws Exception {
        String text = rs.getString(col);
        if (text == null) {
            return null;
        }
        Map<String, Object> m = JSON.readValue(text, Map.class);
        Object srid = m.get("srid");
        return GeoJson2GeometryUtils.JsonToSDOGeometry(m, srid instanceof Number ? ((Number) srid).intValue() : 0);
    }

    /** A database array of p's type and values, made by the connection. */
    public static Array createSQLArray(ArrayParameter p, Connection conn) throws SQLException {
        return conn.createArrayOf(p.getTypeName(), p.getValues());
    }

    /**
     * The annotation text metadata (Oracle) of a table's column; null when there is none. The
     * view holds no base scale, so it is NaN.
     */
    public static AnnotationTextMetadata getAnnotationTextMetadata(Connection conn, String table, String column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT TEXT_EXPRESSION, TEXT_ATTRIBUTES FROM "
            + "USER_ANNOTATION_TEXT_METADATA WHERE TABLE_NAME = UPPER(?) AND COLUMN_NAME = UPPER(?)")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new AnnotationTextMetadata(rs.getString(1), rs.getString(2), Double.NaN) : null;
            }
        }
    }

    /**
     * The ST_ANNOTATION_TEXT (Oracle) in the named column: its elements, each with value,
     * location, leader line and text attributes (XML); null for a null value.
     */
    public static AnnotationText loadAnnotationText(ResultSet rs, String column) throws Exception {
        Struct s = (Struct) rs.getObject(column);
        if (s == null) {
            return null;
        }
        Object[] elems = (Object[]) ((Array) s.getAttributes()[0]).getArray();
        AnnotationTextElement[] res = new AnnotationTextElement[elems.length];
        for (int i = 0; i < elems.length; i++) {
            Object[] a = ((Struct) elems[i]).getAttributes();
            res[i] = new AnnotationTextElement((String) a[0], toGeometry((Struct) a[1]), toGeometry((Struct) a[2]),
                textAttributes((String) a[3]));
        }
        return new AnnotationText(res);
    }

    private static TextAttributesType textAttributes(String xml) throws Exception {
        if (xml == null) {
            return null;
        }
        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(xml));
        return JAXBContext.newInstance(TextAttributesType.class).createUnmarshaller().unmarshal(xsr, TextAttributesType.class).getValue();
    }
}
