package oracle.sdovis.style;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import oracle.sdovis.DataException;
import oracle.sdovis.StyleCache;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Element;

/**
 * Base of all styles: its model (the name) and the lookup of the styles it refers to. Simple
 * styles are read from one element carrying class="color|line|text|marker|area".
 */
public abstract class Style {
    private final StyleModel model = new StyleModel();

    public StyleModel getModel() {
        return this.model;
    }

    /**
     * Finds the styles this style refers to in the request's dynamic styles, then in the cache
     * (either may be null). A style that refers to none does nothing.
     */
    public void resolveStyles(StyleCache sc, Hashtable dynStyles) throws DataException {
    }

    protected Style findStyle(String name, StyleCache sc, Hashtable dynStyles)
        throws DataException {
        Object st = dynStyles == null ? null : dynStyles.get(name);
        if (st == null && sc != null) {
            st = sc.get(name);
        }
        if (st == null) {
            throw new DataException("style " + this.model.getName() + " refers to unknown style "
                + name);
        }
        return (Style) st;
    }

    /**
     * The root element of a simple style definition; it must carry class="cls".
     */
    protected static Element parse(String xml, String cls) throws StyleException {
        Element root = XMLDOMParser.parseToDoc(xml).getDocumentElement();
        if (!cls.equalsIgnoreCase(root.getAttribute("class"))) {
            throw new StyleException("not a " + cls + " style: " + xml);
        }
        return root;
    }

    /**
     * A colour attribute written #RRGGBB or #RRGGBBAA; null when absent.
     */
    protected static Color color(Element e, String attr) throws StyleException {
        String v = XMLDOMParser.getAttribute(e, attr);
        if (v == null) {
            return null;
        }
        try {
            if (v.length() == 7 && v.charAt(0) == '#') {
                return new Color(Integer.parseInt(v.substring(1), 16));
            }
            if (v.length() == 9 && v.charAt(0) == '#') {
                int rgb = Integer.parseInt(v.substring(1, 7), 16);
                return new Color(Integer.parseInt(v.substring(7), 16) << 24 | rgb, true);
            }
        } catch (NumberFormatException ex) {
            // reported below
        }
        throw new StyleException("bad colour " + attr + "=\"" + v + "\"");
    }

    /**
     * A number attribute; def when absent.
     */
    protected static float number(Element e, String attr, float def) throws StyleException {
        String v = XMLDOMParser.getAttribute(e, attr);
        try {
            return v == null ? def : Float.parseFloat(v);
        } catch (NumberFormatException ex) {
            throw new StyleException("bad number " + attr + "=\"" + v + "\"", ex);
        }
    }

    /**
     * Decodes GIF, PNG or JPEG bytes; null for null bytes.
     */
    protected static BufferedImage image(byte[] data) throws StyleException {
        if (data == null) {
            return null;
        }
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                return img;
            }
        } catch (IOException e) {
            // reported below
        }
        throw new StyleException("cannot read the style's image");
    }
}
