/*
 * Tests DynGeomThemeProducer, which runs a theme's SQL text against an in-memory JavaDB table and
 * turns the rows into StyledFeatures. Class setup creates PTS with four rows. Each row has a GEOM
 * column of GeoJSON point text and X and Y columns that repeat the same coordinates. All tests
 * share this table, and closeAll releases the source at the end. The tests cover positional bind
 * values, labels, key and identifiable columns, x/y point themes with a feature cap, and how query
 * and binding errors surface.
 */
package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.mapviewer.share.Field;
import oracle.sdovis.DataException;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;

class DynGeomThemeProducerTest {
    /**
     * Query window in 3857 units from 0 to 100 on both axes, which covers every row in PTS.
     */
    private static final Rectangle2D WIN = new Rectangle2D.Double(0, 0, 100, 100);

    @BeforeAll
    static void database() throws Exception {
        DSManager.registerJavaDBDS("dyn", "dyntest", null, null, "memory");
        Connection conn = DSUtil.getDBConnection("dyn", null);
        try (Statement st = conn.createStatement()) {
            // Geometry is stored as GeoJSON text in a VARCHAR column rather than a spatial type.
            st.execute("CREATE TABLE PTS (ID INT, NAME VARCHAR(20), KIND VARCHAR(10), POP INT,"
                + " X DOUBLE, Y DOUBLE, GEOM VARCHAR(200))");
            st.execute("INSERT INTO PTS VALUES"
                + " (1, 'Alpha', 'city', 500, 10, 20, '{\"type\":\"Point\",\"coordinates\":[10,20]}'),"
                + " (2, 'Beta', 'city', 50, 30, 40, '{\"type\":\"Point\",\"coordinates\":[30,40]}'),"
                + " (3, 'Gamma', 'city', 900, 80, 90, '{\"type\":\"Point\",\"coordinates\":[80,90]}'),"
                + " (4, 'Delta', 'town', 700, 60, 60, '{\"type\":\"Point\",\"coordinates\":[60,60]}')");
        }
        DSUtil.closeDBConnection(conn, "dyn");
    }

    @AfterAll
    static void close() {
        DSManager.closeAll();
    }

    /**
     * The context uses 3857 with the SRS taken from the data source's own cache, matching the SRID
     * every definition here declares.
     */
    private static VisContext context() {
        VisContext vc = new VisContext();
        vc.setMasterSRID(3857);
        vc.setSrs(DSManager.getSRSCache("dyn").get(3857));
        vc.setQueryWindow(WIN, 3857);
        return vc;
    }

    /**
     * Builds a Field with a column name and a display name, for the identifiable-column lists.
     */
    private static Field column(String name, String display) {
        Field f = new Field("").setName(name);
        f.setDisplayName(display);
        return f;
    }

    /** A query with String and Integer bind values, label, key and identifiable columns. */
    @Test
    void boundQueryBuildsLabelledFeatures() throws Exception {
        // Binding "city" and 100 to the two markers keeps Alpha (500) and Gamma (900). Beta fails
        // POP with 50, and Delta is a town, so 2 rows come back, ordered by ID.
        DynGeomThemeDefinition def = new DynGeomThemeDefinition("PLACES", "dyn",
            "SELECT ID, NAME, POP, GEOM FROM PTS WHERE KIND = ? AND POP >= ? ORDER BY ID", "GEOM", 3857, "C.RED");
        def.setLabel("NAME", "T.LABEL", null, null);
        def.setKeyColumn("ID");
        def.setIdentifiableColumns(new Field[] {column("NAME", "Name"), column("POP", "Population")});
        // Bind values go in positionally, in the order of the ? markers.
        DynGeomThemeProducer p = new DynGeomThemeProducer(new Theme(def), new Object[] {"city", 100});

        assertEquals(2, p.prepareData(WIN, context()));
        StyledFeatureI a = p.getStyledFeature(0);
        // The key column ID becomes the feature ID as a string.
        assertEquals("1", a.getID());
        assertEquals("Alpha", a.getLabel());
        assertEquals("C.RED", a.getFeatureStyleName());
        assertEquals("T.LABEL", a.getLabelStyleName());
        assertArrayEquals(new double[] {10, 20}, a.getGeometry().getPoint());
        Field[] ids = a.getIdentifiableAttributes();
        assertEquals("Alpha", ids[0].getValue());
        assertEquals("Population", ids[1].getDisplayName());
        // POP comes back as some Number type, so the test compares it through intValue.
        assertEquals(500, ((Number) ids[1].getValue()).intValue());
        // The data MBR spans only the loaded rows, from Alpha (10, 20) to Gamma (80, 90), while
        // the request MBR is the window itself.
        assertArrayEquals(new double[] {10, 20, 80, 90}, p.getDataMBR());
        assertArrayEquals(new double[] {0, 0, 100, 100}, p.getRequestMBR());

        // The box 50..100 holds Gamma at (80, 90) only; the box 0..20 holds Alpha at (10, 20)
        // only.
        StyledFeatureI[] sel = p.getSelectedFeatures(new Rectangle2D.Double(50, 50, 50, 50));
        assertEquals(1, sel.length);
        assertEquals("Gamma", sel[0].getLabel());
        assertEquals(1, p.getSelectedFeaturesAsTheme(new Rectangle2D.Double(0, 0, 20, 20), "SEL").getDataProducer().size());

        // The new values take effect on the next prepareData: no row has KIND "none", so the count
        // is 0.
        p.setBindingParameters(new Object[] {"none", 0});
        assertEquals(0, p.prepareData(WIN, context()));
        assertEquals(2, p.size(), "an empty load keeps the earlier features");
    }

    /** The defined SQL runs as written: a LIKE pattern such as '%De%' is not decoded. */
    @Test
    void queryTextRunsAsDefined() throws Exception {
        DynGeomThemeDefinition def = new DynGeomThemeDefinition("LIKE", "dyn",
            "SELECT ID, NAME, GEOM FROM PTS WHERE NAME LIKE '%De%'", "GEOM", 3857, "C.RED");
        // The pattern matches only Delta, so the count is 1.
        assertEquals(1, new DynGeomThemeProducer(new Theme(def)).prepareData(WIN, context()), "Delta");
    }

    /** x/y theme: points from two columns, no geometry column; the decorator limits the count. */
    @Test
    void xyThemeWithFeatureLimit() throws Exception {
        DynGeomThemeDefinition def = new DynGeomThemeDefinition("XY", "dyn",
            "SELECT ID, X, Y, POP FROM PTS ORDER BY ID", null, 3857, "C.RED");
        // Points are built from the X and Y columns, and the geometry column is null.
        def.setPointColumns("X", "Y");
        Theme t = new Theme(def);
        // The decorator caps preparation at 3 features. Of the four rows ordered by ID, the third
        // is Gamma at (80, 90).
        t.getDecorator().setMaxFeaturesToBePrepared(3);
        DynGeomThemeProducer p = new DynGeomThemeProducer(t);

        assertEquals(3, p.prepareData(WIN, context()));
        assertArrayEquals(new double[] {80, 90}, p.getStyledFeature(2).getGeometry().getPoint());
        // The renderable attributes are the selected columns without X and Y, that is ID and POP,
        // with POP second.
        Field[] attrs = p.getStyledFeature(2).getRenderableAttributes();
        assertEquals(2, attrs.length, "x and y are no attributes");
        assertEquals("POP", attrs[1].getName());
    }

    @Test
    void queryErrorsBecomeDataExceptions() {
        // A missing table turns into a DataException. The producer is left with size 0 and a null
        // feature array, not an empty one.
        DynGeomThemeDefinition missing = new DynGeomThemeDefinition("BAD", "dyn",
            "SELECT * FROM NO_SUCH_TABLE", "GEOM", 3857, null);
        DynGeomThemeProducer p = new DynGeomThemeProducer(new Theme(missing));
        assertThrows(DataException.class, () -> p.prepareData(WIN, context()));
        assertEquals(0, p.size());
        assertNull(p.getStyledFeatures());

        // The query selects X but no Y. The error message carries the theme name in brackets.
        DynGeomThemeDefinition noY = new DynGeomThemeDefinition("NOY", "dyn",
            "SELECT ID, X, GEOM FROM PTS", null, 3857, null);
        noY.setPointColumns("X", "Y");
        DataException e = assertThrows(DataException.class,
            () -> new DynGeomThemeProducer(new Theme(noY)).prepareData(WIN, context()));
        assertTrue(e.getMessage().contains("[NOY]"));

        // A plain Object is not accepted as a bind value, even with a null statement, and the call
        // throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> DynGeomThemeProducer.setBindingVariable(null, null, new Object(), 1));
    }
}
