package oracle.sdovis;

/**
 * A theme fetched as a map image from a WMS server; it may serve as the map's background image.
 */
public class WMSMapTheme extends Theme {
    private final boolean isBackgroundImage;

    public WMSMapTheme(String name, boolean isBackgroundImage) {
        super(name, null, null);
        this.isBackgroundImage = isBackgroundImage;
    }

    public boolean getIsBackgroundImage() {
        return this.isBackgroundImage;
    }
}
