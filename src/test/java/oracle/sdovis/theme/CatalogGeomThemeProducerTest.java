/*
 * Tests CatalogGeomThemeProducer against a catalog folder written once for the whole class. The
 * folder holds five GeoJSON features (three points, a line and a polygon) under the key "places",
 * registered as CATTEST. Each test builds a fresh producer through a helper that attaches one
 * styling rule and one identifiable field. It prepares that producer for a query window in EPSG
 * 4326, then inspects the StyledFeatures it holds. Windows are written as corner boxes and turned
 * into Rectangle2D form.
 */
package oracle.sdovis.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.mapviewer.share.Field;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ppp.CSTransformP3;
import oracle.sdovis.style.StylingRule;

/**
 * A catalog folder with one GeoJSON theme, queried through CatalogGeomThemeProducer.
 */
class CatalogGeomThemeProducerTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void catalog() throws Exception {
        // The catalog has only a data mapping and no styles entry.
        Files.writeString(dir.resolve("catalog.json"), "{\"data\": {\"places\": \"places.json\"}}");
        // p2 at -175 and p3 at 178 set up the dateline test, and a1 has a blank name for the label
        // test.
        Files.writeString(dir.resolve("places.json"), "{\"type\": \"FeatureCollection\", \"features\": ["
                + feature("p1", "Point", "[10, 10]", "Alpha", "town")
                + "," + feature("p2", "Point", "[-175, 5]", "Beta", "isle")
                + "," + feature("p3", "Point", "[178, 0]", "Delta", "isle")
                + "," + feature("l1", "LineString", "[[20, 20], [30, 25]]", "Gamma", "road")
                + "," + feature("a1", "Polygon", "[[[100, -10], [110, -10], [110, 0], [100, -10]]]", " ", "park")
                + "]}");
        DSManager.registerCatalogDS("CATTEST", dir.toString(), "catalog.json");
    }

    /**
     * Builds one Feature with a string id and "name" and "kind" properties; coords is inserted as
     * raw JSON text.
     */
    private static String feature(String id, String type, String coords, String name, String kind) {
        return "{\"type\": \"Feature\", \"id\": \"" + id + "\", \"geometry\": {\"type\": \"" + type
                + "\", \"coordinates\": " + coords + "}, \"properties\": {\"name\": \"" + name
                + "\", \"kind\": \"" + kind + "\"}}";
    }

    private static CatalogGeomThemeProducer producer(String themeName) {
        // The field's name selects the "kind" property. Both the name and the display name
        // reappear on each feature's identifiable attribute, with the property value.
        Field kind = new Field("").setName("kind");
        kind.setDisplayName("Kind");
        // Feature style M.PLACE, label taken from the "name" property, label style T.LABEL.
        StylingRule rule = new StylingRule("M.PLACE", "name", null, "T.LABEL", null, null);
        // Theme names match the catalog key regardless of case: "Places" and "PLACES" both find
        // data, while "NODATA" finds none.
        Theme t = new Theme(new CatalogGeomThemeDefinition(themeName, "CATTEST", 4326,
                new StylingRule[] {rule}, new Field[] {kind}));
        CatalogGeomThemeProducer p = new CatalogGeomThemeProducer(t, null);
        // Links the producer back into its theme so that each refers to the other.
        t.setDataProducer(p);
        return p;
    }

    /**
     * The master SRID, the SRS and the query window are all in 4326, the same SRID the theme
     * definition declares.
     */
    private static VisContext context(Rectangle2D w) {
        VisContext vc = new VisContext();
        vc.setMasterSRID(4326);
        vc.setSrs(new SRS(4326, "GEOGCS[\"WGS 84\"]"));
        vc.setQueryWindow(w, 4326);
        return vc;
    }

    private static int prepare(CatalogGeomThemeProducer p, Rectangle2D w) throws DataException {
        return p.prepareData(w, context(w));
    }

    /**
     * Turns corners into origin and size: box(0, 0, 35, 30) becomes x 0, y 0, width 35, height 30.
     */
    private static Rectangle2D box(double xl, double yl, double xh, double yh) {
        return new Rectangle2D.Double(xl, yl, xh - xl, yh - yl);
    }

    /**
     * Linear search by ID over the prepared features; returns null when the id is absent.
     */
    private static StyledFeature find(CatalogGeomThemeProducer p, String id) {
        for (StyledFeatureI f : p.getStyledFeatures()) {
            if (id.equals(((StyledFeature) f).getID())) {
                return (StyledFeature) f;
            }
        }
        return null;
    }

    @Test
    void windowsGiveStyledLabelledFeatures() throws Exception {
        CatalogGeomThemeProducer p = producer("Places");
        // The window 0..35 by 0..30 holds p1 at (10, 10) and l1 from (20, 20) to (30, 25). Every
        // other feature lies outside, so the count is 2.
        assertEquals(2, prepare(p, box(0, 0, 35, 30)));
        StyledFeature f = find(p, "p1");
        assertEquals("M.PLACE", f.getFeatureStyleName());
        assertEquals("Alpha", f.getLabel());
        assertEquals("T.LABEL", f.getLabelStyleName());
        assertEquals("CATTEST", f.getDataSource());
        Field id = f.getIdentifiableAttributes()[0];
        assertEquals("town", id.getValue());
        assertEquals("kind", id.getName());
        assertEquals("Kind", id.getDisplayName());

        // An empty window returns 0 and also empties the producer, so the features from the
        // earlier window are gone.
        assertEquals(0, prepare(p, box(50, 50, 60, 60)));
        assertEquals(0, p.size());

        // full extent: a window of infinite size
        assertEquals(5, prepare(p, new Rectangle2D.Double(-180, -90, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));
        // a blank label is not set
        assertNull(find(p, "a1").getLabel());
        // Index 1 is the lowest y of the data, -10, which comes from polygon a1.
        assertEquals(-10, p.getDataMBR()[1], 1e-9);
    }

    @Test
    void windowAcrossDatelineIsSplit() throws Exception {
        CatalogGeomThemeProducer p = producer("PLACES");
        // The window x 170..190 crosses 180. p3 at 178 lies inside it directly, and p2 at -175 is
        // found in the part beyond the line. Shifted by 360, p2 lands at -175 + 360 = 185.
        assertEquals(2, prepare(p, box(170, -10, 190, 10)));
        assertEquals(178, find(p, "p3").getGeometry().getMBR()[0], 1e-9);
        // found east of the line, it is moved beside the window
        assertEquals(185, find(p, "p2").getGeometry().getMBR()[0], 1e-9);
    }

    @Test
    void selectionOfSmallerWindow() throws Exception {
        CatalogGeomThemeProducer p = producer("PLACES");
        // Selection works on the features already prepared. Of p1 and l1, only p1 at (10, 10)
        // falls inside the 5..15 box; the line starts at (20, 20).
        prepare(p, box(0, 0, 35, 30));
        Rectangle2D small = box(5, 5, 15, 15);
        StyledFeatureI[] sel = p.getSelectedFeatures(small);
        assertEquals(1, sel.length);
        assertEquals("p1", ((StyledFeature) sel[0]).getID());
        // The same selection is copied into a new LocalTheme named SEL.
        LocalTheme lt = p.getSelectedFeaturesAsTheme(small, "SEL");
        assertEquals("SEL", lt.getName());
        assertEquals(1, lt.getDataProducer().size());
    }

    @Test
    void postProcessorTransformsToMercator() throws Exception {
        CatalogGeomThemeProducer p = producer("PLACES");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("from_srid", "4326");
        params.put("to_srid", "3857");
        // The 4326 to 3857 transform is attached as a post-processor and is observed after
        // postPreparation, which is called with the same context after prepareData.
        p.addP3(new CSTransformP3(params));
        Rectangle2D w = box(0, 0, 15, 15);
        VisContext vc = context(w);
        assertEquals(1, p.prepareData(w, vc));
        p.postPreparation(vc);
        JSDOGeometry g = p.getStyledFeature(0).getGeometry();
        assertEquals(3857, g.getSRID());
        // Longitude 10 in Web Mercator is 6378137 × 10 × π / 180, about 1113194.9 metres; the
        // tolerance is 1.
        assertEquals(1113194.9, g.getMBR()[0], 1);
    }

    @Test
    void themeWithoutDataHasNoFeatures() throws Exception {
        CatalogGeomThemeProducer p = producer("NODATA");
        // NODATA has no catalog entry: prepareData returns 0 without throwing, and the data MBR
        // stays null.
        assertEquals(0, prepare(p, box(-180, -90, 180, 90)));
        assertEquals(0, p.size());
        assertNull(p.getDataMBR());
    }
}
