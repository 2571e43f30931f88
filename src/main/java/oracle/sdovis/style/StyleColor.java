package oracle.sdovis.style;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Fills and outlines an area (or a point) with a colour; either colour may be null (none).
 */
public class StyleColor extends Style {
    private final Color fill;
    private final Color stroke;

    public StyleColor(Color fill, Color stroke) {
        this.fill = fill;
        this.stroke = stroke;
    }

    /**
     * Reads &lt;style class="color" fill="#RRGGBB" stroke="#RRGGBB"/&gt;.
     */
    public StyleColor(String xml) throws StyleException {
        Element e = parse(xml, "color");
        this.fill = color(e, "fill");
        this.stroke = color(e, "stroke");
    }

    public Color getFill() {
        return this.fill;
    }

    public Color getStroke() {
        return this.stroke;
    }
}
