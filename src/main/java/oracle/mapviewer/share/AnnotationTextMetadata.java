package oracle.mapviewer.share;

/**
 * Metadata of an annotation text column: the text expression, the default text attributes (XML)
 * and the map scale the font sizes are given at (NaN when unknown).
 */
public class AnnotationTextMetadata {
    private final String textExpression;
    private final String textAttributes;
    private final double mapBaseScale;

    public AnnotationTextMetadata(String textExpression, String textAttributes, double mapBaseScale) {
        this.textExpression = textExpression;
        this.textAttributes = textAttributes;
        this.mapBaseScale = mapBaseScale;
    }

    public String getTextExpression() {
        return this.textExpression;
    }

    public String getTextAtttributes() {
        return this.textAttributes;
    }

    public double getMapBaseScale() {
        return this.mapBaseScale;
    }
}
