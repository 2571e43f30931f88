/*
 * Checks geometry handling in memory: window search over a buffered feature set, dateline
 * splitting and shifting in lon/lat, GeoJSON polygons with holes, values read from an in-memory
 * JavaDB table, and two Util helpers.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.sdovis.stream.GeoJson2GeometryUtils;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;

class FeatureSetTest {

    /**
     * A closed five-point ring around the box x0..x1, y0..y1 in SRID 4326, given as the nested
     * lists of a GeoJSON Polygon.
     */
    private static JSDOGeometry poly(double x0, double y0, double x1, double y1) {
        return GeoJson2GeometryUtils.JsonToSDOGeometry(Map.of("type", "Polygon", "coordinates",
            List.of(List.of(List.of(x0, y0), List.of(x1, y0), List.of(x1, y1), List.of(x0, y1), List.of(x0, y0)))), 4326);
    }

    @Test
    void windowSearchReturnsCopiesAndTransforms() {
        BufferedFeatureSet set = new BufferedFeatureSet(2);
        for (double x : new double[] {0, 50}) {
            StyledFeature f = new StyledFeature();
            f.setGeometry(poly(x, 0, x + 10, 10));
            set.add(f);
        }
        set.updateIndex();
        // The window 5..20 overlaps the square at 0..10 but not the one at 50..60, so there is one
        // hit.
        FeatureSet hits = set.anyInteract(new GeoRectangle(5, 5, 20, 20, 4326));
        assertEquals(1, hits.getAllFeatures().size());
        hits.transformTo(3857);
        // Ten degrees of longitude in spherical Mercator: 10 × 20037508.34 / 180 ≈ 1113194.9
        // metres.
        assertEquals(1113194.9, hits.getAllFeatures().get(0).getGeometry().getMBR()[2], 0.1);
        // the stored feature keeps its lon/lat geometry
        assertEquals(10, set.getAllFeatures().get(0).getGeometry().getMBR()[2]);
        assertEquals(2, set.anyInteract(new GeoRectangle(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 4326)).getAllFeatures().size());
    }

    @Test
    void datelineWindowIsSplitAndFeaturesShiftedBack() {
        double[] a = new double[4], b = new double[4];
        // 170..190 crosses longitude 180, so it splits into 170..180 and -180..-170 and returns
        // true. 190..200 lies wholly past 180, so it moves by -360 into a and returns false. A
        // projected SRID is left as is.
        assertTrue(SRS.splitQueryMBR(new double[] {170, -10, 190, 10}, a, b, 4326));
        assertArrayEquals(new double[] {170, -10, 180, 10}, a);
        assertArrayEquals(new double[] {-180, -10, -170, 10}, b);
        assertFalse(SRS.splitQueryMBR(new double[] {190, 0, 200, 5}, a, b, 4326));
        assertArrayEquals(new double[] {-170, 0, -160, 5}, a);
        assertFalse(SRS.splitQueryMBR(new double[] {170, 0, 190, 5}, a, b, 32631));
        assertArrayEquals(new double[] {170, 0, 190, 5}, a);

        SRS srs = new SRS(4326, "GEOGCS[\"WGS 84\", UNIT[\"Decimal Degree\", 0.0174532925199433]]");
        // The square at -178..-172 is moved by +360 to 182..188 so that it falls in the window
        // 170..190; a square already inside comes back as the same object.
        JSDOGeometry shifted = srs.shift(poly(-178, 0, -172, 5), new Rectangle2D.Double(170, -10, 20, 20));
        assertEquals(182, shifted.getMBR()[0], 1e-9);
        JSDOGeometry near = poly(172, 0, 175, 5);
        assertSame(near, srs.shift(near, new Rectangle2D.Double(170, -10, 20, 20)));
    }

    @Test
    void polygonWithHole() {
        JSDOGeometry g = GeoJson2GeometryUtils.JsonToSDOGeometry(Map.of("type", "Polygon", "coordinates", List.of(
            List.of(List.of(0, 0), List.of(10, 0), List.of(10, 10), List.of(0, 10), List.of(0, 0)),
            List.of(List.of(4, 4), List.of(6, 4), List.of(6, 6), List.of(4, 6), List.of(4, 4)))), 0);
        // The outer ring of five points fills ordinates 1 to 10, so the hole, type 2003, starts at
        // ordinate 11.
        assertArrayEquals(new int[] {1, 1003, 1, 11, 2003, 1}, g.getElemInfo());
        assertTrue(g.pointInPolygon(2, 2));
        // (5, 5) lies in the hole and (12, 5) lies outside both rings.
        assertFalse(g.pointInPolygon(5, 5));
        assertFalse(g.pointInPolygon(12, 5));
        assertNull(GeoJson2GeometryUtils.JsonToSDOGeometry(Map.of("type", "GeometryCollection"), 0));
    }

    @Test
    void javaDBGeometryAndFields() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:derby:memory:features;create=true");
             Statement st = c.createStatement()) {
            // The geometry is stored as GeoJSON text in a CLOB that carries its own srid, next to
            // a NULL number.
            st.execute("CREATE TABLE T (G CLOB, N DOUBLE)");
            st.execute("INSERT INTO T VALUES ('{\"type\":\"LineString\",\"srid\":3857,\"coordinates\":[[1,2],[3,4]]}', NULL)");
            try (ResultSet rs = st.executeQuery("SELECT G, N FROM T")) {
                assertTrue(rs.next());
                JSDOGeometry g = JDBCUtil.loadGeometryFromJavaDB(rs, 1);
                assertEquals(3857, g.getSRID());
                assertArrayEquals(new double[] {1, 2, 3, 4}, g.getMBR());
                // A SQL NULL in a DOUBLE column gives a Field whose value is null, not 0.
                assertNull(Util.getFieldFromResultSet(Types.DOUBLE, rs, 2).getValue());
            }
        }
    }

    @Test
    void oracleVersionAndRotation() {
        // The first digits-dot-digit match decides: 19.0 gives 19, true; 10.2 gives 10, false. 19c
        // has no dot, so it does not match.
        assertTrue(Util.is11gOrAfter("Oracle Database 19c Enterprise Edition Release 19.0.0.0.0"));
        assertFalse(Util.is11gOrAfter("Oracle Database 10g Release 10.2.0.1.0"));
        // The flat box from (-1, 0) to (1, 0), turned 90 degrees about its centre (0, 0), stands
        // on end, spanning 0..0 by -1..1; an infinite bound yields null.
        assertArrayEquals(new double[] {0, -1, 0, 1}, Util.rotateMBR(-1, 0, 1, 0, 90), 1e-9);
        assertNull(Util.rotateMBR(0, 0, Double.POSITIVE_INFINITY, 1, 30));
    }
}
