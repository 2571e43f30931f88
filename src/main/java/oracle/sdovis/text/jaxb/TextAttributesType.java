package oracle.sdovis.text.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Text attributes of annotation text (XML, root element textAttributes), e.g.
 * {@code <textAttributes><textStyle fontSize="12"/></textAttributes>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TextAttributesType {
    @XmlElement
    protected TextStyle textStyle;

    /** The text style; font sizes are in the units of the metadata's map base scale. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TextStyle {
        @XmlAttribute
        protected float fontSize;

        public float getFontSize() {
            return this.fontSize;
        }

        public void setFontSize(float size) {
            this.fontSize = size;
        }
    }

    public TextStyle getTextStyle() {
        return this.textStyle;
    }
}
