// Stand-in for Oracle's spatial geometry class, which cannot be had here. It keeps a geometry
// as SDO_GEOMETRY does (type, SRID, point, element info, ordinates); storing needs the Oracle driver.
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.STRUCT;

/**
 * Stand-in: a geometry in SDO_GEOMETRY form. gtype is DLTT (e.g. 2001 point, 2003 polygon);
 * elemInfo holds triplets (offset from 1, etype, interpretation) into the ordinates.
 */
public class JGeometry {
    public static final int GTYPE_POINT = 1;
    public static final int GTYPE_CURVE = 2;
    public static final int GTYPE_POLYGON = 3;
    public static final int GTYPE_COLLECTION = 4;
    public static final int GTYPE_MULTIPOINT = 5;
    public static final int GTYPE_MULTICURVE = 6;
    public static final int GTYPE_MULTIPOLYGON = 7;

    protected int gtype;
    protected int srid;
    protected double[] point;
    protected int[] elemInfo;
    protected double[] ordinates;

    /** A 2D point. */
    public JGeometry(double x, double y, int srid) {
        this(2001, srid, new double[] {x, y}, null, null);
    }

    public JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /** The geometry type: one of the GTYPE_ constants. */
    public int getType() {
        return this.gtype % 100;
    }

    public int getDimensions() {
        return Math.max(2, this.gtype / 1000);
    }

    public int getSRID() {
        return this.srid;
    }

    /** The point of a point geometry, or null. */
    public double[] getPoint() {
        return this.point;
    }

    public int[] getElemInfo() {
        return this.elemInfo;
    }

    public double[] getOrdinatesArray() {
        return this.ordinates;
    }

    /** True for a polygon given as a circle (interpretation 4). */
    public boolean isCircle() {
        return this.getType() == GTYPE_POLYGON && this.elemInfo != null && this.elemInfo.length == 3
            && this.elemInfo[2] == 4;
    }

    /**
     * Minimum bounding rectangle: {minx, miny, maxx, maxy} (2D), or with the third dimension
     * {minx, miny, minz, maxx, maxy, maxz}; null for an empty geometry.
     */
    public double[] getMBR() {
        int d = this.getDimensions();
        double[] c = this.ordinates != null && this.ordinates.length > 0 ? this.ordinates : this.point;
        if (c == null) {
            return null;
        }
        double[] mbr = new double[2 * d];
        for (int k = 0; k < d; k++) {
            mbr[k] = Double.POSITIVE_INFINITY;
            mbr[d + k] = Double.NEGATIVE_INFINITY;
        }
        for (int i = 0; i + d <= c.length; i += d) {
            for (int k = 0; k < d; k++) {
                mbr[k] = Math.min(mbr[k], c[i + k]);
                mbr[d + k] = Math.max(mbr[d + k], c[i + k]);
            }
        }
        if (this.isCircle()) {
            // three points on the circle: widen to the full circle
            double[] cc = circle(c);
            return new double[] {cc[0] - cc[2], cc[1] - cc[2], cc[0] + cc[2], cc[1] + cc[2]};
        }
        return mbr;
    }

    /** Centre x, centre y and radius of the circle through the first three 2D points of c. */
    public static double[] circle(double[] c) {
        double ax = c[0], ay = c[1], bx = c[2], by = c[3], cx = c[4], cy = c[5];
        double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
        double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay) + (cx * cx + cy * cy) * (ay - by)) / d;
        double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx) + (cx * cx + cy * cy) * (bx - ax)) / d;
        return new double[] {ux, uy, Math.hypot(ax - ux, ay - uy)};
    }

    /** Converts g to a database object; needs the Oracle JDBC driver, so it always fails here. */
    public static STRUCT store(JGeometry g, Connection conn, Object[] descriptors) throws SQLException {
        throw new SQLException("Storing a geometry needs the Oracle JDBC driver, which is not available");
    }
}
