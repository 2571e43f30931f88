package oracle.sdovis;

import java.util.function.UnaryOperator;

import oracle.spatial.geometry.JGeometry;

/**
 * The engine's geometry: a JGeometry with point-in-polygon, a memory size for caching and
 * coordinate mapping (shift, projection, SRID transform).
 */
public class JSDOGeometry extends JGeometry {

    public JSDOGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        super(gtype, srid, point, elemInfo, ordinates);
    }

    /** g as a JSDOGeometry (g itself when it is one); null for null. */
    public static JSDOGeometry recast(JGeometry g) {
        if (g == null || g instanceof JSDOGeometry) {
            return (JSDOGeometry) g;
        }
        return new JSDOGeometry(g.getType() + 1000 * g.getDimensions(), g.getSRID(), g.getPoint(),
            g.getElemInfo(), g.getOrdinatesArray());
    }

    /** Approximate memory size in bytes. */
    public long getSize() {
        return 48 + 8L * (this.ordinates == null ? 0 : this.ordinates.length)
            + 4L * (this.elemInfo == null ? 0 : this.elemInfo.length) + (this.point == null ? 0 : 24);
    }

    /**
     * A copy whose (x, y) pairs are replaced by f's result (a new 2-array; other dimensions are
     * kept), in SRID srid; null when f returns null for any pair.
     */
    public JSDOGeometry mapXY(UnaryOperator<double[]> f, int srid) {
        int d = this.getDimensions();
        double[] p = this.point == null ? null : mapAll(this.point, this.point.length, f);
        double[] o = this.ordinates == null ? null : mapAll(this.ordinates, d, f);
        if ((this.point != null && p == null) || (this.ordinates != null && o == null)) {
            return null;
        }
        return new JSDOGeometry(this.gtype, srid, p, this.elemInfo, o);
    }

    private static double[] mapAll(double[] c, int d, UnaryOperator<double[]> f) {
        double[] r = c.clone();
        for (int i = 0; i + 1 < c.length; i += d) {
            double[] xy = f.apply(new double[] {c[i], c[i + 1]});
            if (xy == null) {
                return null;
            }
            r[i] = xy[0];
            r[i + 1] = xy[1];
        }
        return r;
    }

    /** True when (x, y) lies inside a polygon of this geometry (holes excluded). */
    public boolean pointInPolygon(double x, double y) {
        if (this.elemInfo == null || this.ordinates == null) {
            return false;
        }
        int d = this.getDimensions();
        boolean in = false;
        for (int e = 0; e + 2 < this.elemInfo.length; e += 3) {
            if (this.elemInfo[e + 1] % 1000 != 3) {
                continue;
            }
            int from = this.elemInfo[e] - 1;
            int to = e + 3 < this.elemInfo.length ? this.elemInfo[e + 3] - 1 : this.ordinates.length;
            double[] o = this.ordinates;
            int interp = this.elemInfo[e + 2];
            if (interp == 3) {
                // rectangle: lower-left and upper-right corners
                in ^= x >= o[from] && x <= o[from + d] && y >= o[from + 1] && y <= o[from + d + 1];
            } else if (interp == 4) {
                double[] c = circle(new double[] {o[from], o[from + 1], o[from + d], o[from + d + 1], o[from + 2 * d], o[from + 2 * d + 1]});
                in ^= Math.hypot(x - c[0], y - c[1]) <= c[2];
            } else {
                for (int i = from, j = to - d; i < to; j = i, i += d) {
                    if ((o[i + 1] > y) != (o[j + 1] > y)
                        && x < (o[j] - o[i]) * (y - o[i + 1]) / (o[j + 1] - o[i + 1]) + o[i]) {
                        in = !in;
                    }
                }
            }
        }
        return in;
    }
}
