package oracle.mapviewer.share;

/**
 * A size with its unit ("px", or a ground unit: "m", "km", "mile", "ft").
 */
public class SizeDefinition {
    private final float size;
    private final String unit;

    public SizeDefinition(float size, String unit) {
        this.size = size;
        this.unit = unit;
    }

    public float getSize() {
        return this.size;
    }

    public String getUnit() {
        return this.unit;
    }
}
