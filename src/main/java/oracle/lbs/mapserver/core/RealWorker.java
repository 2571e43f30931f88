package oracle.lbs.mapserver.core;

/**
 * The map server's worker; holds the server config (null until the web app has started).
 */
public class RealWorker {
    private static volatile MapServerConfig config = null;

    public static MapServerConfig getConfig() {
        return config;
    }

    public static void setConfig(MapServerConfig config) {
        RealWorker.config = config;
    }
}
