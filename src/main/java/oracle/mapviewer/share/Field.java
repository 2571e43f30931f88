package oracle.mapviewer.share;

/**
 * A named attribute value of a feature (text or number), with the name shown to users.
 */
public class Field {
    private final Object value;
    private String name;
    private String displayName;

    public Field(String value) {
        this.value = value;
    }

    public Field(double value) {
        this.value = value;
    }

    /** The value: a String (may be null) or a Double. */
    public Object getValue() {
        return this.value;
    }

    public String getName() {
        return this.name;
    }

    public Field setName(String name) {
        this.name = name;
        return this;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
