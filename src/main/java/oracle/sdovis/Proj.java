package oracle.sdovis;

/**
 * A map projection of the whole globe onto a plane around a centre (azimuthal equidistant, on a
 * sphere, in meters). Only the point opposite the centre cannot be projected.
 */
public class Proj {
    private static final double R = 6371008.8;
    private final P2 center;

    /** A point: lon/lat in degrees, or projected x/y. */
    public static class P2 {
        public double x;
        public double y;

        public P2(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /** lon, lat: the centre of the projection, in degrees. */
    public Proj(double lon, double lat) {
        this.center = new P2(lon, lat);
    }

    public P2 getCenter() {
        return this.center;
    }

    /** The point opposite the centre (the antipode), which has no image. */
    public P2 getOpposite() {
        return new P2(this.center.x > 0 ? this.center.x - 180 : this.center.x + 180, -this.center.y);
    }

    /** The image of (lon, lat), or null for the antipode. */
    public P2 forward(double lon, double lat) {
        double p0 = Math.toRadians(this.center.y);
        double p = Math.toRadians(lat);
        double dl = Math.toRadians(lon - this.center.x);
        double cosc = Math.sin(p0) * Math.sin(p) + Math.cos(p0) * Math.cos(p) * Math.cos(dl);
        double c = Math.acos(Math.max(-1, Math.min(1, cosc)));
        if (Math.PI - c < 1e-9) {
            return null;
        }
        double k = c < 1e-12 ? 1 : c / Math.sin(c);
        return new P2(R * k * Math.cos(p) * Math.sin(dl),
            R * k * (Math.cos(p0) * Math.sin(p) - Math.sin(p0) * Math.cos(p) * Math.cos(dl)));
    }
}
