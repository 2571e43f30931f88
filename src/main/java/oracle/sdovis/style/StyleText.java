package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Font;

import org.w3c.dom.Element;

/**
 * Draws labels in one font and colour, with a white halo of the given width (0: none).
 */
public class StyleText extends Style {
    private final Font font;
    private final Color color;
    private final float haloWidth;

    public StyleText(Font font, Color color, float haloWidth) {
        this.font = font;
        this.color = color;
        this.haloWidth = haloWidth;
    }

    /**
     * Reads &lt;style class="text" font-family="Dialog" font-size="12" font-weight="bold"
     * font-style="italic" fill="#RRGGBB" halo-width="0"/&gt; (all optional; black by default).
     */
    public StyleText(String xml) throws StyleException {
        Element e = parse(xml, "text");
        String family = e.hasAttribute("font-family") ? e.getAttribute("font-family") : "Dialog";
        int style = ("bold".equals(e.getAttribute("font-weight")) ? Font.BOLD : Font.PLAIN)
            | ("italic".equals(e.getAttribute("font-style")) ? Font.ITALIC : Font.PLAIN);
        this.font = new Font(family, style, Math.round(number(e, "font-size", 12)));
        Color c = color(e, "fill");
        this.color = c == null ? Color.black : c;
        this.haloWidth = number(e, "halo-width", 0);
    }

    public Font getFont() {
        return this.font;
    }

    public Color getColor() {
        return this.color;
    }

    public float getHaloWidth() {
        return this.haloWidth;
    }
}
