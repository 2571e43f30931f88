/*
 * Holds a TrueType font parsed once, in the constructor, from raw bytes, paired with the name its
 * data source stores it under.
 */
package oracle.mapviewer.share.style;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import oracle.mapviewer.share.OMSException;

/**
 * A TrueType font that a data source stores under a name.
 */
public class TruetypeFont {
    private final String name;
    private final Font font;

    public TruetypeFont(String name, byte[] data) throws OMSException {
        this.name = name;
        try {
            // A malformed or unreadable font is reported as an OMSException naming the font, so
            // callers handle one checked type.
            this.font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
        } catch (FontFormatException | IOException e) {
            throw new OMSException("cannot read font " + name, e);
        }
    }

    public String getName() {
        return this.name;
    }

    public Font getFont() {
        return this.font;
    }
}
