package oracle.sdovis;

import java.awt.geom.Rectangle2D;

/**
 * Map-building helpers shared by the theme producers.
 */
public class MapMaker {
    /**
     * True for the full-extent window: a null window, or one with an infinite or NaN bound.
     */
    public static boolean isSpecial(Rectangle2D w) {
        return w == null || isSpecial(w.getMinX(), w.getMinY(), w.getMaxX(), w.getMaxY());
    }

    public static boolean isSpecial(double xl, double yl, double xh, double yh) {
        return !(Double.isFinite(xl) && Double.isFinite(yl) && Double.isFinite(xh) && Double.isFinite(yh));
    }
}
