/*
 * Exercises ThemeList as one ordered collection of themes of several kinds. A helper builds a
 * one-feature LocalTheme, and a single test adds, inserts, reorders, looks up, toggles and removes
 * themes, then clears the list. The assertions fix the index arithmetic of inserts and moves, show
 * that name lookups ignore case, and show which theme kinds count as raster.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import oracle.sdovis.style.StylingRule;
import oracle.sdovis.theme.PredGeomThemeDefinition;

class ThemeListTest {

    /**
     * Builds a LocalTheme holding one feature with coordinates (1, 2), so that clear() later
     * leaves a data producer whose size can be checked.
     */
    private static LocalTheme local(String name) {
        StyledFeature f = new StyledFeature();
        f.setGeometry(new JSDOGeometry(2001, 0, new double[] {1, 2}, null, null));
        return new LocalTheme(name, "ds", new StyledFeatureI[] {f});
    }

    /** A list of several kinds, edited the way a map request edits it. */
    @Test
    void buildsEditsAndClearsList() {
        ThemeList list = new ThemeList();
        assertNull(list.getTheme("ROADS"));
        PredefinedGeometryTheme parks = new PredefinedGeometryTheme("MY_PARKS", new PredGeomThemeDefinition("MY_PARKS",
            "ds", "PARKS", new String[] {"ID"}, "GEOM", 0, new StylingRule[0], null, 3), "PARKS");
        LocalTheme roads = local("ROADS");
        // addTheme without a position appends and returns the new index: ROADS gets 0 and MY_PARKS
        // gets 1.
        assertEquals(0, list.addTheme(roads));
        assertEquals(1, list.addTheme(parks));
        // Inserting at 0 shifts the others down, so the order becomes ORTHO, ROADS, MY_PARKS.
        list.addTheme(new ImageTheme("ORTHO", "ds"), 0);
        assertEquals("ORTHO", list.getTheme(0).getName());

        // Trace: moveThemeDown(0) swaps 0 and 1, giving ROADS, ORTHO, MY_PARKS; moveThemeUp(2)
        // then swaps 2 and 1, giving ROADS, MY_PARKS, ORTHO.
        list.moveThemeDown(0);
        list.moveThemeUp(2);
        assertEquals("ROADS", list.getTheme(0).getName());
        assertEquals("MY_PARKS", list.getTheme(1).getName());
        assertEquals("ORTHO", list.getTheme(2).getName());

        list.addTheme(local("EXTRA"), 9);
        assertEquals(3, list.size(), "a position past the end adds nothing");

        // The lower-case argument still matches the PARKS template, even though the theme's own
        // name is MY_PARKS.
        assertSame(parks, list.getLastMatchingTheme("parks"), "found by its template theme");
        list.setThemeEnabled("roads", false);
        assertFalse(list.isThemeEnabled("ROADS"));
        assertTrue(list.isThemeEnabled("MY_PARKS"));

        // The ImageTheme ORTHO is the only raster theme at this point, so removing it by its
        // lower-case name leaves none.
        assertTrue(list.hasRasterThemes());
        list.removeTheme("ortho");
        assertFalse(list.hasRasterThemes());
        list.addTheme(new WMSMapTheme("OVERLAY", false));
        assertFalse(list.hasRasterThemes(), "a WMS theme over the map is not raster");
        // Only the constructor flag differs from OVERLAY; set to true, it makes the WMS theme
        // count as raster.
        list.addTheme(new WMSMapTheme("BACKDROP", true));
        assertTrue(list.hasRasterThemes());

        list.clear();
        assertEquals(0, list.size());
        // The ROADS reference kept from the start shows that clear() also empties each theme's
        // data producer.
        assertEquals(0, roads.getDataProducer().size(), "each theme destroyed");
    }
}
