package oracle.mapviewer.utils;

import oracle.sdovis.SRS;

/**
 * The coordinate-system transforms the mid tier can do by itself.
 */
public class MapCSBean {
    /** Whether geometries in fromSrid can be transformed to toSrid here. */
    public static boolean supported(int fromSrid, int toSrid) {
        return SRS.transformer(fromSrid, toSrid) != null;
    }
}
