package oracle.sdovis.style;

import java.awt.Color;

import org.w3c.dom.Element;

/**
 * Draws a line in one colour and width.
 */
public class StyleLine extends Style {
    private final Color color;
    private final float width;

    public StyleLine(Color color, float width) {
        this.color = color;
        this.width = width;
    }

    /**
     * Reads &lt;style class="line" stroke="#RRGGBB" stroke-width="1"/&gt; (black, 1 by default).
     */
    public StyleLine(String xml) throws StyleException {
        Element e = parse(xml, "line");
        Color c = color(e, "stroke");
        this.color = c == null ? Color.black : c;
        this.width = number(e, "stroke-width", 1);
    }

    public Color getColor() {
        return this.color;
    }

    public float getWidth() {
        return this.width;
    }
}
