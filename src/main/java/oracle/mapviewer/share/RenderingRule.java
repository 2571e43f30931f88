package oracle.mapviewer.share;

/**
 * A rendering rule of a theme: the style to draw with and the columns that feed it.
 */
public class RenderingRule {
    private final String styleName;
    private final String[] styleColumns;
    private final String[] subStyleColumns;

    public RenderingRule(String styleName, String[] styleColumns, String[] subStyleColumns) {
        this.styleName = styleName;
        this.styleColumns = styleColumns;
        this.subStyleColumns = subStyleColumns;
    }

    public String getStyleName() {
        return this.styleName;
    }

    /** Columns whose values pick the style's bucket; null when none. */
    public String[] getStyleColumns() {
        return this.styleColumns;
    }

    /** Columns of the sub-style; null when none. */
    public String[] getSubStyleColumns() {
        return this.subStyleColumns;
    }
}
