package oracle.lbs.mapserver.core;

/**
 * The map server's settings, set up when the web app starts.
 */
public class MapServerConfig {
    /** Folder of the saved map images (served under /images/). */
    public String saveImagesAt;

    public MapServerConfig(String saveImagesAt) {
        this.saveImagesAt = saveImagesAt;
    }
}
