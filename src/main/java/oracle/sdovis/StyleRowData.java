package oracle.sdovis;

/**
 * One stored style row: name, type (COLOR, LINE, TEXT, MARKER, AREA or ADVANCED), definition and
 * image.
 */
public class StyleRowData {
    public final String name;
    public final String type;
    public final String definition;
    public final byte[] image;

    public StyleRowData(String name, String type, String definition, byte[] image) {
        this.name = name;
        this.type = type;
        this.definition = definition;
        this.image = image;
    }
}
