package oracle.sdovis.text;

import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.spatial.geometry.JGeometry;

/**
 * One piece of an annotation text: the text (null = that of the element before), where it
 * stands, its leader line and its text attributes (null = the column's defaults).
 */
public class AnnotationTextElement {
    private String value;
    private JGeometry location;
    private JGeometry leaderLine;
    private TextAttributesType attributes;

    public AnnotationTextElement(String value, JGeometry location, JGeometry leaderLine, TextAttributesType attributes) {
        this.value = value;
        this.location = location;
        this.leaderLine = leaderLine;
        this.attributes = attributes;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public JGeometry getLocation() {
        return this.location;
    }

    public void setLocation(JGeometry location) {
        this.location = location;
    }

    public JGeometry getLeaderLine() {
        return this.leaderLine;
    }

    public void setLeaderLine(JGeometry leaderLine) {
        this.leaderLine = leaderLine;
    }

    public TextAttributesType getAttributes() {
        return this.attributes;
    }

    public void setAttributes(TextAttributesType attributes) {
        this.attributes = attributes;
    }
}
