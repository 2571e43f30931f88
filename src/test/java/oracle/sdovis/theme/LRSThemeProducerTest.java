/*
 * Tests LRSThemeProducer on a JavaDB ROUTES table of three GeoJSON line strings, two of kind
 * highway. Each producer comes from one helper that binds "highway" to the theme's KIND = ?
 * condition and applies one styling rule. JavaDB applies no spatial filter, so a window query
 * returns every matching route. The tests check styling, the data MBR, selection, the in-memory
 * R-tree path and the highlighted fetch.
 */
package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.mapviewer.share.Field;
import oracle.sdovis.BuiltinStyles;
import oracle.sdovis.DataException;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.StylingRule;

class LRSThemeProducerTest {
    private static final Rectangle2D WIN = new Rectangle2D.Double(0, 0, 100, 100);
    /**
     * Unbounded extent: the origin is at negative infinity and both width and height are infinite.
     */
    private static final Rectangle2D FULL = new Rectangle2D.Double(Double.NEGATIVE_INFINITY,
        Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    @BeforeAll
    static void database() throws Exception {
        DSManager.registerJavaDBDS("lrs", "lrstest", null, null, "memory");
        Connection conn = DSUtil.getDBConnection("lrs", null);
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE ROUTES (ROUTE_ID INT, NAME VARCHAR(20), KIND VARCHAR(10), GEOM VARCHAR(200))");
            st.execute("INSERT INTO ROUTES VALUES"
                + " (1, 'R1', 'highway', '{\"type\":\"LineString\",\"coordinates\":[[0,0],[40,40]]}'),"
                + " (2, 'R2', 'local', '{\"type\":\"LineString\",\"coordinates\":[[60,60],[90,95]]}'),"
                + " (3, 'R3', 'highway', '{\"type\":\"LineString\",\"coordinates\":[[200,200],[300,250]]}')");
        }
        DSUtil.closeDBConnection(conn, "lrs");
    }

    @AfterAll
    static void close() {
        DSManager.closeAll();
    }

    private static VisContext context() {
        VisContext vc = new VisContext();
        vc.setMasterSRID(3857);
        vc.setSrs(DSManager.getSRSCache("lrs").get(3857));
        vc.setQueryWindow(WIN, 3857);
        return vc;
    }

    private static LRSThemeProducer highways(String table) {
        // Feature style L.ROUTE, label column NAME with label style T.LABEL, and KIND as a
        // renderable column, which appears as renderable attribute 0.
        StylingRule rule = new StylingRule("L.ROUTE", "NAME", null, "T.LABEL", "KIND", null);
        // The table name is a parameter so that missingTableIsReported can point at a table that
        // does not exist. ROUTE_ID is the key column.
        LRSThemeDefinition def = new LRSThemeDefinition("ROUTES", "lrs", table, new String[] {"ROUTE_ID"}, "GEOM",
            3857, new StylingRule[] {rule}, "KIND = ?");
        Field name = new Field("").setName("NAME");
        name.setDisplayName("Route");
        def.setIdentifiableColumns(new Field[] {name});
        return new LRSThemeProducer(new Theme(def), new Object[] {"highway"});
    }

    /** A window and the full extent, with the bound condition; the selection calls. */
    @Test
    void preparesStyledLabelledRoutes() throws Exception {
        LRSThemeProducer p = highways("ROUTES");
        // R1 and R3 are highways. R3 spans 200..300, well outside the window, yet it is still
        // returned.
        assertEquals(2, p.prepareData(WIN, context()), "JavaDB has no spatial filter");
        StyledFeatureI r1 = p.getStyledFeature(0);
        assertEquals("1", r1.getID());
        assertEquals("L.ROUTE", r1.getFeatureStyleName());
        assertEquals("R1", r1.getLabel());
        assertEquals("T.LABEL", r1.getLabelStyleName());
        assertEquals("Route", r1.getIdentifiableAttributes()[0].getDisplayName());
        assertEquals("highway", r1.getRenderableAttributes()[0].getValue());
        // The data MBR covers R1 from (0, 0) to (40, 40) and R3 from (200, 200) to (300, 250),
        // giving {0, 0, 300, 250}.
        assertArrayEquals(new double[] {0, 0, 300, 250}, p.getDataMBR());

        assertEquals(2, p.prepareData(FULL, context()));
        // The box 0..50 holds R1 only; the box 150..350 holds R3 only.
        StyledFeatureI[] sel = p.getSelectedFeatures(new Rectangle2D.Double(0, 0, 50, 50));
        assertEquals(1, sel.length);
        assertEquals("R1", sel[0].getLabel());
        assertEquals(1, p.getSelectedFeaturesAsTheme(new Rectangle2D.Double(150, 150, 200, 200), "SEL")
            .getDataProducer().size());
    }

    /** The in-memory index built from all features, then the spatial-op fetch with highlight. */
    @Test
    void servesFromIndexAndFetchesHighlighted() throws Exception {
        LRSThemeProducer p = highways("ROUTES");
        // The features prepared over the full extent feed buildRTree on the definition.
        // fetchFromInMemoryCache then answers for the window, where only R1 lies within 0..100.
        p.prepareData(FULL, context());
        ((LRSThemeDefinition) p.getTheme().getDefinition()).buildRTree(Arrays.asList(p.getStyledFeatures()));
        Vector inWin = p.fetchFromInMemoryCache(WIN, context());
        assertEquals(1, inWin.size());
        StyledFeatureI copy = (StyledFeatureI) inWin.get(0);
        assertEquals("R1", copy.getLabel());
        // The cache hands back a copy, not the producer's own feature object.
        assertNotSame(p.getStyledFeature(0), copy);

        // With a null spatial op, both highway routes are fetched. With true, each feature style
        // becomes the built-in highlight color style; with false, L.ROUTE is kept.
        List hl = p.fetchFeatures(null, context(), true);
        assertEquals(2, hl.size());
        assertEquals(BuiltinStyles.highlightColorStyleName, ((StyledFeatureI) hl.get(0)).getFeatureStyleName());
        assertEquals("L.ROUTE", ((StyledFeatureI) p.fetchFeatures(null, context(), false).get(0)).getFeatureStyleName());
    }

    @Test
    void missingTableIsReported() throws Exception {
        LRSThemeProducer p = highways("NO_SUCH_ROUTES");
        assertThrows(DataException.class, () -> p.prepareData(WIN, context()));
    }
}
