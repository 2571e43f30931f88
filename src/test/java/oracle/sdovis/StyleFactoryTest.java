/*
 * Exercises how styles are built and looked up. StyleFactory builds simple styles from XML
 * definitions, advanced styles resolve the styles they name through a StyleCache, and dynamic
 * styles load images from file URLs into a VisContext. CountingStore is the cache's only source of
 * stored styles and counts its calls, so the tests can tell cache hits from store lookups.
 */
package oracle.sdovis;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.style.TruetypeFont;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.AdvancedStyle;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.util.XMLDOMParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StyleFactoryTest {
    /** A store holding one red colour style C.RED; it counts its lookups. */
    static class CountingStore implements StyleStore {
        /**
         * Goes up on each getStyleObject call; tests read it to prove that the cache asks the
         * store once per name.
         */
        int lookups;

        public Style getStyleObject(String name) {
            this.lookups++;
            // Matches only the exact upper-case C.RED and builds a new object on each call, so
            // assertSame on two cache reads shows that the second read came from the cache.
            return name.equals("C.RED") ? new StyleColor(Color.red, null) : null;
        }

        public TruetypeFont getTTFont(String name) {
            return null;
        }
    }

    static StyleCache cache(StyleStore store) throws Exception {
        StyleCache sc = new StyleCache("test", 0);
        sc.setStyleStore(store);
        return sc;
    }

    @Test
    void simpleStylesFromXml() {
        // In #RRGGBBAA, FF0000 is red and the last byte, 80 hex, is alpha 128; the six-digit
        // stroke has no alpha and reads as opaque blue.
        StyleColor c = (StyleColor) StyleFactory.createStyleFromXML(
            "<?xml version=\"1.0\"?><style class=\"color\" fill=\"#FF000080\" stroke=\"#0000FF\"/>");
        assertEquals(new Color(255, 0, 0, 128), c.getFill());
        assertEquals(Color.blue, c.getStroke());
        StyleLine l = (StyleLine) StyleFactory.createStyleFromXML(
            "<style class=\"line\" stroke=\"#00FF00\" stroke-width=\"2.5\"/>");
        assertEquals(Color.green, l.getColor());
        assertEquals(2.5f, l.getWidth());
        StyleText t = (StyleText) StyleFactory.createStyleFromXML("<style class=\"text\" "
            + "font-family=\"Serif\" font-size=\"14\" font-weight=\"bold\" halo-width=\"1\"/>");
        assertEquals(new Font("Serif", Font.BOLD, 14), t.getFont());
        // No colour attribute is given, so the text colour defaults to black.
        assertEquals(Color.black, t.getColor());
        assertEquals(1f, t.getHaloWidth());
        StyleMarker m = (StyleMarker) StyleFactory.createStyleFromXML(
            "<style class=\"marker\" shape=\"square\" width=\"10\" height=\"6\" fill=\"#FFFFFF\"/>");
        assertEquals("square", m.getShape());
        assertEquals(10, m.getWidth());
        assertEquals(6, m.getHeight());
        assertNull(m.getImage());
        // An area with no attributes still builds.
        assertTrue(StyleFactory.createStyleFromXML("<style class=\"area\"/>") instanceof StyleArea);
    }

    @Test
    void unreadableDefinitionsGiveNull() throws Exception {
        // unknown class: null and the message, no exception
        assertNull(StyleFactory.createStyleFromXML("<style class=\"hatch\"/>"));
        assertNull(StyleFactory.createStyle("<style class=\"hatch\"/>", "none", null));
        // the constructors reject what they cannot read
        assertNull(StyleFactory.createStyleFromXML("<style class=\"color\" fill=\"red\"/>"));
        assertNull(StyleFactory.createStyleFromXML("<style class=\"line\" stroke-width=\"x\"/>"));
        assertNull(StyleFactory.createStyleFromXML("<style class=\"marker\" shape=\"star\"/>"));
        // createStyleObject, given 3 and a colour definition, throws OMSException instead of
        // returning null.
        assertThrows(OMSException.class, () -> StyleFactory.createStyleObject(3, "<style class=\"color\"/>", null));
    }

    @Test
    void advancedStylesResolveThroughTheCache() throws Exception {
        StyleCache sc = cache(new CountingStore());
        // The ranged bucket names c.red in lower case, while the store knows only C.RED, so the
        // cache matches names regardless of case; the builtin name resolves to the shared builtin
        // object.
        AdvancedStyle bs = StyleFactory.createAdvancedStyle(XMLDOMParser.parseToDoc(
            "<AdvancedStyle><BucketStyle><Buckets><RangedBucket low=\"0\" high=\"5\" style=\"c.red\"/>"
            + "<CollectionBucket style=\"BUILTIN.BLACK_LINE\">a</CollectionBucket></Buckets>"
            + "</BucketStyle></AdvancedStyle>"), sc, null);
        assertTrue(bs instanceof BucketStyle);
        assertEquals(Color.red, ((StyleColor) bs.getStyle("c.red")).getFill());
        assertSame(BuiltinStyles.blackLineStyle, bs.getStyle("BUILTIN.BLACK_LINE"));

        String vms = "<AdvancedStyle><VariableMarkerStyle basemarker=\"M.DOT\"><Buckets>"
            + "<RangedBucket low=\"1\"/></Buckets></VariableMarkerStyle></AdvancedStyle>";
        // M.DOT is in neither the store nor a dynamic table, so resolution fails with a
        // DataException that names it.
        DataException missing = assertThrows(DataException.class,
            () -> StyleFactory.createAdvancedStyle(XMLDOMParser.parseToDoc(vms), sc, null));
        assertTrue(missing.getMessage().contains("M.DOT"));
        // A dynamic table keyed by style name supplies M.DOT instead.
        Hashtable dyn = new Hashtable();
        dyn.put("M.DOT", BuiltinStyles.circleMarkerStyle);
        AdvancedStyle vm = StyleFactory.createAdvancedStyle(XMLDOMParser.parseToDoc(vms), sc, dyn);
        assertTrue(vm instanceof VariableMarkerStyle);
        assertSame(BuiltinStyles.circleMarkerStyle, vm.getStyle("M.DOT"));
        // A VariableMarkerStyle built directly and resolved with no dynamic table fails the same
        // way.
        DataException e = assertThrows(DataException.class,
            () -> new VariableMarkerStyle(XMLDOMParser.parseToDoc(vms)).resolveStyles(sc, null));
        assertTrue(e.getMessage().contains("M.DOT"));
    }

    @Test
    void dynamicStylesWithImagesFromFileUrls(@TempDir Path dir) throws Exception {
        File png = dir.resolve("dot.png").toFile();
        // A blank 5 × 7 PNG; its width and height show up in the area pattern and in the marker
        // below.
        ImageIO.write(new BufferedImage(5, 7, BufferedImage.TYPE_INT_ARGB), "png", png);
        String url = png.toURI().toString();
        Hashtable defs = new Hashtable();
        defs.put("A.HATCH", "<style class=\"area\" line=\"L.BORDER\"><image_area url=\"" + url
            + "\"/></style>");
        defs.put("L.BORDER", "<style class=\"line\" stroke=\"#FF0000\"/>");
        defs.put("M.PIN", "<style class=\"marker\"><image_marker url=\"" + url + "\"/></style>");
        VisContext vc = new VisContext();
        // A.HATCH names L.BORDER from the same batch; the test expects the area to hold the very
        // line object stored under that name, and the marker to take height 7 from its image,
        // since it sets no height.
        StyleFactory.createDynamicStyles(defs, "none", vc);

        Hashtable got = vc.getDynamicStyles();
        StyleArea area = (StyleArea) got.get("A.HATCH");
        assertEquals(5, area.getPattern().getWidth());
        assertSame(got.get("L.BORDER"), area.getLineStyle());
        assertEquals("A.HATCH", area.getModel().getName());
        StyleMarker pin = (StyleMarker) got.get("M.PIN");
        assertEquals(7, pin.getHeight());
        assertNotNull(pin.getImage());
    }

    @Test
    void cacheGoesToTheStoreOnceAndKeepsBuiltinsAndEdits() throws Exception {
        CountingStore store = new CountingStore();
        StyleCache sc = cache(store);
        // The first read goes to the store, and the upper-case read after it is served from the
        // cache.
        Style red = sc.get("c.red");
        assertSame(red, sc.get("C.RED"));
        assertEquals(1, store.lookups);
        assertNull(sc.get("NONE"));
        // Builtin names are answered without the store, which is why the count below stays at 2.
        assertSame(BuiltinStyles.highlightColorStyle, sc.get(BuiltinStyles.highlightColorStyleName));
        assertTrue(sc.get(BuiltinStyles.pointClusterStyleName) instanceof VariableMarkerStyle);

        Style edited = new StyleColor(Color.blue, null);
        // An edited style added under a mixed-case name hides the cached one for any case of that
        // name until it is removed; after that, the cached original returns with no new store
        // call.
        sc.addStyleToEditedList("C.Red", edited);
        assertSame(edited, sc.get("c.red"));
        sc.removeStyleFromEditedList("c.red");
        assertSame(red, sc.get("C.RED"));
        assertEquals(2, store.lookups); // C.RED and NONE, each once

        StyleCache bare = new StyleCache("bare", 0); // no store attached
        // Without a store, both style and font lookups give null rather than failing.
        assertNull(bare.get("C.RED"));
        assertNull(bare.getFont("ARIAL"));
    }
}
