/*
 * Tests PredGeomThemeProducer on a JavaDB SITES table of four GeoJSON rows, three of kind park.
 * The parks helper binds "park" to the KIND = ? condition, gives two styling rules and takes a
 * caching mode. With mode 3 the rows are queried on each request; with mode 2 they are pinned in
 * memory, so later inserts are not seen. The execute helper runs setup and in-test changes. Tests
 * that add rows delete them in finally, so the shared table stays at four rows.
 */
package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.sdovis.BuiltinStyles;
import oracle.sdovis.DataException;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.query.SDOBoxFilter;
import oracle.sdovis.style.StylingRule;

class PredGeomThemeProducerTest {
    private static final Rectangle2D WIN = new Rectangle2D.Double(0, 0, 100, 100);

    @BeforeAll
    static void database() throws Exception {
        DSManager.registerJavaDBDS("pred", "predtest", null, null, "memory");
        // Dock at (500, 500) lies outside WIN, and Shop is retail, so it fails the bound
        // condition.
        execute("CREATE TABLE SITES (ID INT, NAME VARCHAR(20), KIND VARCHAR(10), GEOM VARCHAR(200))",
            "INSERT INTO SITES VALUES"
                + " (1, 'Mill', 'park', '{\"type\":\"Point\",\"coordinates\":[10,20]}'),"
                + " (2, 'Lake', 'park', '{\"type\":\"Polygon\",\"coordinates\":[[[50,50],[70,50],[70,70],[50,50]]]}'),"
                + " (3, 'Dock', 'park', '{\"type\":\"Point\",\"coordinates\":[500,500]}'),"
                + " (4, 'Shop', 'retail', '{\"type\":\"Point\",\"coordinates\":[30,30]}')");
    }

    /**
     * Each call fetches its own connection and returns it, so tests can change SITES while
     * producers hold none.
     */
    private static void execute(String... sql) throws Exception {
        Connection conn = DSUtil.getDBConnection("pred", null);
        try (Statement st = conn.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
        DSUtil.closeDBConnection(conn, "pred");
    }

    @AfterAll
    static void close() {
        DSManager.closeAll();
    }

    private static VisContext context() {
        VisContext vc = new VisContext();
        vc.setMasterSRID(3857);
        vc.setSrs(DSManager.getSRSCache("pred").get(3857));
        vc.setQueryWindow(WIN, 3857);
        return vc;
    }

    /** Two styling rules over the parks (bound condition), in the given caching mode. */
    private static PredGeomThemeProducer parks(String table, int cachingMode) {
        // The first rule styles rows C.PARK with a NAME label. The second styles them M.DOT, with
        // no label and KIND as a renderable column. Each rule yields its own copy of every
        // matching row.
        StylingRule[] rules = {new StylingRule("C.PARK", "NAME", null, "T.LABEL", null, null),
            new StylingRule("M.DOT", null, null, null, "KIND", null)};
        PredGeomThemeDefinition def = new PredGeomThemeDefinition("PARKS", "pred", table, new String[] {"ID"},
            "GEOM", 3857, rules, "KIND = ?", cachingMode);
        return new PredGeomThemeProducer(new Theme(def), new Object[] {"park"});
    }

    /** The database path, every rule's rows styled and labelled; then the selection calls. */
    @Test
    void preparesRowsOfEachRule() throws Exception {
        PredGeomThemeProducer p = parks("SITES", 3);
        // 3 parks × 2 rules = 6 features, and Dock is included. The features follow rule order, so
        // index 3 is the first M.DOT feature.
        assertEquals(6, p.prepareData(WIN, context()), "three parks per rule, no spatial filter on JavaDB");
        StyledFeatureI mill = p.getStyledFeature(0);
        assertEquals("1", mill.getID());
        assertEquals("C.PARK", mill.getFeatureStyleName());
        assertEquals("Mill", mill.getLabel());
        assertEquals("T.LABEL", mill.getLabelStyleName());
        StyledFeatureI dot = p.getStyledFeature(3);
        assertEquals("M.DOT", dot.getFeatureStyleName());
        assertNull(dot.getLabel());
        assertEquals("park", dot.getRenderableAttributes()[0].getValue());

        // The box 40..80 overlaps the Lake polygon, which spans 50..70, once per rule, giving 2.
        // The box 0..20 holds Mill at (10, 20) twice.
        assertEquals(2, p.getSelectedFeatures(new Rectangle2D.Double(40, 40, 40, 40)).length);
        assertEquals(2, p.getSelectedFeaturesAsTheme(new Rectangle2D.Double(0, 0, 20, 20), "SEL")
            .getDataProducer().size());
    }

    /** Caching mode 2 pins all rows once; later requests are served from memory by window. */
    @Test
    void pinnedThemeServesFromMemory() throws Exception {
        PredGeomThemeProducer p = parks("SITES", 2);
        // Mode 2 pins the three parks under both rules and serves the window from them. Dock is
        // outside, leaving Mill and Lake once per rule, which is 4.
        assertEquals(4, p.prepareData(WIN, context()), "the pinned features in the window");
        PredGeomThemeDefinition def = (PredGeomThemeDefinition) p.getTheme().getDefinition();
        // Pinning leaves a tree on the definition and keeps its caching mode at 2.
        assertNotNull(def.getTree());
        assertEquals(2, def.getCachingMode());

        // Pond at (40, 40) is a park inside WIN, so a fresh query would give 6. A count that stays
        // at 4 shows the pinned tree answered.
        execute("INSERT INTO SITES VALUES (5, 'Pond', 'park', '{\"type\":\"Point\",\"coordinates\":[40,40]}')");
        try {
            assertEquals(4, p.prepareData(WIN, context()), "the table is not read again");
        } finally {
            execute("DELETE FROM SITES WHERE ID = 5");
        }
    }

    /** fetchFeatures with a window filter, with and without highlight. */
    @Test
    void fetchesWithSpatialOp() throws Exception {
        PredGeomThemeProducer p = parks("SITES", 3);
        // A box filter on GEOM from 0 to 100 in 3857. With it, fetchFeatures returns 6 features,
        // the same count as prepareData on WIN.
        SDOBoxFilter op = new SDOBoxFilter("pred", "GEOM");
        op.setFilterBox(0, 0, 100, 100, 3857);
        List hl = p.fetchFeatures(op, context(), true);
        assertEquals(6, hl.size());
        assertEquals(BuiltinStyles.highlightColorStyleName, ((StyledFeatureI) hl.get(0)).getFeatureStyleName());
        // Without highlight, the first feature keeps its rule style, C.PARK.
        assertEquals("C.PARK", ((StyledFeatureI) p.fetchFeatures(op, context(), false).get(0)).getFeatureStyleName());
    }

    /** A row without geometry is skipped by the full load; pinning goes on. */
    @Test
    void pinningSkipsRowWithoutGeometry() throws Exception {
        // Void is a park, so it passes the condition. With no geometry it is skipped: the count
        // stays 4, and the caching mode remains 2.
        execute("INSERT INTO SITES VALUES (6, 'Void', 'park', NULL)");
        try {
            PredGeomThemeProducer p = parks("SITES", 2);
            assertEquals(4, p.prepareData(WIN, context()));
            assertEquals(2, ((PredGeomThemeDefinition) p.getTheme().getDefinition()).getCachingMode());
        } finally {
            execute("DELETE FROM SITES WHERE ID = 6");
        }
    }

    @Test
    void missingTableIsReported() throws Exception {
        PredGeomThemeProducer p = parks("NO_SUCH_SITES", 3);
        // A table that does not exist surfaces as a DataException from prepareData.
        assertThrows(DataException.class, () -> p.prepareData(WIN, context()));
    }
}
