package oracle.sdovis.style;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

import oracle.sdovis.DataException;
import oracle.sdovis.StyleCache;

import org.w3c.dom.Element;

/**
 * Fills an area with a tiled pattern image, outlined with the line style it names (if any).
 */
public class StyleArea extends Style {
    private final BufferedImage pattern;
    private final String lineStyleName;
    private Style lineStyle;

    /**
     * Reads &lt;style class="area" line="LINE_STYLE"/&gt;; imageData (GIF, PNG or JPEG) may be
     * null.
     */
    public StyleArea(String xml, byte[] imageData) throws StyleException {
        Element e = parse(xml, "area");
        this.lineStyleName = e.hasAttribute("line") ? e.getAttribute("line") : null;
        this.pattern = image(imageData);
    }

    @Override
    public void resolveStyles(StyleCache sc, Hashtable dynStyles) throws DataException {
        if (this.lineStyleName != null) {
            this.lineStyle = findStyle(this.lineStyleName, sc, dynStyles);
        }
    }

    public BufferedImage getPattern() {
        return this.pattern;
    }

    /**
     * The outline style, once resolved; null when none is named.
     */
    public Style getLineStyle() {
        return this.lineStyle;
    }
}
