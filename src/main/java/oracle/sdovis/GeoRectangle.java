package oracle.sdovis;

import java.util.function.UnaryOperator;

/**
 * A query rectangle with its SRID; its bounds may be infinite (full extent).
 */
public class GeoRectangle {
    double xl;
    double yl;
    double xh;
    double yh;
    int srid;

    public GeoRectangle(double xl, double yl, double xh, double yh, int srid) {
        this.setRect(xl, yl, xh, yh, srid);
    }

    public void setRect(double xl, double yl, double xh, double yh, int srid) {
        this.xl = xl;
        this.yl = yl;
        this.xh = xh;
        this.yh = yh;
        this.srid = srid;
    }

    /**
     * Transforms the rectangle in place (by its corners) to srid; returns it, or null, leaving it
     * unchanged, when the pair of SRIDs cannot be transformed.
     */
    public GeoRectangle transformTo(int srid) {
        UnaryOperator<double[]> t = SRS.transformer(this.srid, srid);
        if (t == null) {
            return null;
        }
        double[] a = t.apply(new double[] {this.xl, this.yl});
        double[] b = t.apply(new double[] {this.xh, this.yh});
        this.setRect(a[0], a[1], b[0], b[1], srid);
        return this;
    }
}
