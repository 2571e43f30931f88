package oracle.sdovis.text;

/**
 * An annotation text label: its elements, each with text, location and attributes.
 */
public class AnnotationText {
    private final AnnotationTextElement[] elements;

    public AnnotationText(AnnotationTextElement[] elements) {
        this.elements = elements;
    }

    public AnnotationTextElement[] getElements() {
        return this.elements;
    }
}
