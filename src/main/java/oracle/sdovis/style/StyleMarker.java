package oracle.sdovis.style;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.w3c.dom.Element;

/**
 * Marks a point with a shape (circle or square) or an image, at a size in pixels.
 */
public class StyleMarker extends Style {
    private String shape;
    private int width;
    private int height;
    private Color fill;
    private Color stroke;
    private BufferedImage image;

    public StyleMarker(String shape, int size, Color fill, Color stroke) {
        this.shape = shape;
        this.width = size;
        this.height = size;
        this.fill = fill;
        this.stroke = stroke;
    }

    /**
     * Reads &lt;style class="marker" shape="circle|square" width="8" height="8" fill="#RRGGBB"
     * stroke="#RRGGBB"/&gt;.
     */
    public StyleMarker(String xml) throws StyleException {
        read(xml, null);
    }

    /**
     * An image marker: imageType 0 is a GIF, PNG or JPEG image; its size is the image's unless
     * the definition gives width and height.
     */
    public StyleMarker(int imageType, byte[] imageData, String xml) throws StyleException {
        if (imageType != 0 || imageData == null) {
            throw new StyleException("image marker without a GIF, PNG or JPEG image");
        }
        read(xml, image(imageData));
    }

    private void read(String xml, BufferedImage img) throws StyleException {
        Element e = parse(xml, "marker");
        this.shape = e.hasAttribute("shape") ? e.getAttribute("shape") : "circle";
        if (!this.shape.equals("circle") && !this.shape.equals("square")) {
            throw new StyleException("unknown marker shape " + this.shape);
        }
        this.image = img;
        this.width = Math.round(number(e, "width", img == null ? 8 : img.getWidth()));
        this.height = Math.round(number(e, "height", img == null ? 8 : img.getHeight()));
        this.fill = color(e, "fill");
        this.stroke = color(e, "stroke");
    }

    public String getShape() {
        return this.shape;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public Color getFill() {
        return this.fill;
    }

    public Color getStroke() {
        return this.stroke;
    }

    /**
     * The marker's image, or null for a shape marker.
     */
    public BufferedImage getImage() {
        return this.image;
    }
}
