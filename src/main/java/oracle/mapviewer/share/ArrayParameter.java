package oracle.mapviewer.share;

/**
 * A bind value that is an array of a named database collection type.
 */
public class ArrayParameter {
    private final String typeName;
    private final Object[] values;

    public ArrayParameter(String typeName, Object[] values) {
        this.typeName = typeName;
        this.values = values;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public Object[] getValues() {
        return this.values;
    }
}
