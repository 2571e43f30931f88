package oracle.sdovis;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sdovis.util.Util;

/**
 * A spatial reference system read from its well-known text: geodetic or projected, its unit,
 * ratio scales, the dateline handling of wrap-around maps and the transforms between lon/lat and
 * spherical Mercator.
 */
public class SRS {
    /** Half the width of the spherical Mercator world, in meters. */
    static final double MERC_HALF = 20037508.342789244;
    private static final double R = 6378137.0;
    private static final double METERS_PER_DEGREE = Math.PI * R / 180;
    private static final double METERS_PER_PIXEL = 0.0254 / 96;
    private static final Pattern UNIT = Pattern.compile("UNIT\\s*\\[\\s*\"([^\"]*)\"\\s*,\\s*([-0-9.eE]+)");

    private final int srid;
    private final boolean geodetic;
    private String unit = "Meter";
    private double metersPerUnit = 1;

    /** wkt: the SRS's well-known text (GEOGCS[...] for geodetic ones). */
    public SRS(int srid, String wkt) {
        this.srid = srid;
        this.geodetic = wkt.trim().toUpperCase().startsWith("GEOGCS");
        // the last UNIT of the text is the one of the coordinates
        Matcher m = UNIT.matcher(wkt);
        while (m.find()) {
            this.unit = m.group(1);
            this.metersPerUnit = this.geodetic ? METERS_PER_DEGREE : Double.parseDouble(m.group(2));
        }
    }

    public int getSRID() {
        return this.srid;
    }

    public boolean isGeodetic() {
        return this.geodetic;
    }

    public String getUnit() {
        return this.unit;
    }

    /**
     * The ratio scale (1:N, N returned) of a map showing scale units of this SRS per pixel
     * (96 DPI). For a geodetic SRS, a centre shortens the degree of longitude to its latitude.
     */
    public double getRatioScale(double scale, Point2D center) {
        double m = this.metersPerUnit;
        if (this.geodetic && center != null) {
            m *= Math.cos(Math.toRadians(Math.max(-89.9, Math.min(89.9, center.getY()))));
        }
        return scale * m / METERS_PER_PIXEL;
    }

    /**
     * For a wrap-around SRS, g moved by whole world widths so that its centre is nearest the
     * window's centre (features found in the other half of a split window come back beside it);
     * otherwise, or when no move is needed, g itself.
     */
    public JSDOGeometry shift(JSDOGeometry g, Rectangle2D win) {
        double p = worldWidth(this.srid);
        double[] mbr = g == null ? null : g.getMBR();
        if (p == 0 || mbr == null || MapMaker.isSpecial(win)) {
            return g;
        }
        double k = Math.rint((win.getCenterX() - (mbr[0] + mbr[mbr.length / 2]) / 2) / p);
        if (k == 0) {
            return g;
        }
        return g.mapXY(xy -> new double[] {xy[0] + k * p, xy[1]}, g.getSRID());
    }

    /** True for SRIDs whose maps repeat across the dateline: geodetic ones and spherical Mercator. */
    public static boolean isWrapAroundSupported(int srid) {
        return worldWidth(srid) > 0;
    }

    private static double worldWidth(int srid) {
        return Util.isGeodetic(srid) ? 360 : isMercator(srid) ? 2 * MERC_HALF : 0;
    }

    private static boolean isMercator(int srid) {
        return srid == 3857 || srid == 900913 || srid == 3785;
    }

    /**
     * Fits the query window in = {xl, yl, xh, yh} to the world of a wrap-around SRID: a window
     * crossing the dateline is split in two boxes (out1 west of the line, out2 east of it;
     * returns true), one beyond it is moved back, one wider than the world becomes the whole
     * world. Other windows are copied to out1 unchanged.
     */
    public static boolean splitQueryMBR(double[] in, double[] out1, double[] out2, int srid) {
        System.arraycopy(in, 0, out1, 0, 4);
        double p = worldWidth(srid);
        if (p == 0 || MapMaker.isSpecial(in[0], in[1], in[2], in[3])) {
            return false;
        }
        double half = p / 2;
        if (in[2] - in[0] >= p) {
            out1[0] = -half;
            out1[2] = half;
            return false;
        }
        // move xl into [-half, half)
        double k = Math.floor((in[0] + half) / p);
        out1[0] = in[0] - k * p;
        out1[2] = in[2] - k * p;
        if (out1[2] <= half) {
            return false;
        }
        System.arraycopy(out1, 0, out2, 0, 4);
        out2[0] = -half;
        out2[2] = out1[2] - p;
        out1[2] = half;
        return true;
    }

    /**
     * g (lon/lat) projected with p into SRID srid; null when a point cannot be projected.
     */
    public static JSDOGeometry proj(JSDOGeometry g, Proj p, int srid) {
        return g.mapXY(xy -> {
            Proj.P2 r = p.forward(xy[0], xy[1]);
            return r == null ? null : new double[] {r.x, r.y};
        }, srid);
    }

    /**
     * The map from coordinates in from to coordinates in to; identity for equal SRIDs, for an
     * unknown SRID (0) and between geodetic ones (all taken as WGS 84); null for a pair that
     * cannot be transformed here (only lon/lat and spherical Mercator are known).
     */
    public static UnaryOperator<double[]> transformer(int from, int to) {
        boolean fromGeo = Util.isGeodetic(from);
        boolean toGeo = Util.isGeodetic(to);
        if (from == to || from == 0 || to == 0 || (fromGeo && toGeo) || (isMercator(from) && isMercator(to))) {
            return xy -> xy;
        }
        if (fromGeo && isMercator(to)) {
            return xy -> new double[] {Math.toRadians(xy[0]) * R,
                Math.log(Math.tan(Math.PI / 4 + Math.toRadians(Math.max(-85.0511287798, Math.min(85.0511287798, xy[1]))) / 2)) * R};
        }
        if (isMercator(from) && toGeo) {
            return xy -> new double[] {Math.toDegrees(xy[0] / R), Math.toDegrees(Math.atan(Math.sinh(xy[1] / R)))};
        }
        return null;
    }
}
