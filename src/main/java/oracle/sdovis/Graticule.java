/*
 * Builds graticule lines for a projected map: meridians and parallels spaced step degrees apart,
 * aligned so one of each passes through (cx, cy), and sampled every res degrees. get() lays out
 * the geographic points of each line, and addLines projects them with proj, splitting a line
 * wherever projection yields no point and keeping only pieces of at least two points as 2-D line
 * geometries in srid. All lines share one grey, one-unit-wide line style.
 */
package oracle.sdovis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleLine;

/**
 * The meridians and parallels of a projected map, as projected lines.
 */
public class Graticule {
    private static final Style STYLE = new StyleLine(new Color(160, 160, 160), 1f);
    private final Proj proj;
    private final double cx;
    private final double cy;
    private final double step;
    private final double res;
    private final int srid;

    /**
     * Lines every step degrees through (cx, cy), with a vertex every res degrees, projected with
     * proj into SRID srid.
     */
    public Graticule(Proj proj, double cx, double cy, double step, double res, int srid) {
        this.proj = proj;
        this.cx = cx;
        this.cy = cy;
        this.step = step;
        this.res = res;
        this.srid = srid;
    }

    /** The lines; a line through the antipode is broken there. */
    public JSDOGeometry[] get() {
        List<JSDOGeometry> lines = new ArrayList<JSDOGeometry>();
        // Westmost meridian at or east of -180 that lies a whole number of steps from cx; with cx
        // = 10 and step = 30, floor(190 / 30) = 6 gives lon0 = -170, then meridians -140 up to
        // 160.
        double lon0 = this.cx - this.step * Math.floor((this.cx + 180) / this.step);
        for (double lon = lon0; lon < 180; lon += this.step) {
            List<double[]> pts = new ArrayList<double[]>();
            for (double lat = -90; lat <= 90; lat += this.res) {
                pts.add(new double[] {lon, lat});
            }
            this.addLines(pts, lines);
        }
        // Same alignment for parallels; cy = 5 and step = 30 give floor(95 / 30) = 3, so lat0 =
        // -85 and parallels run -85, -55, up to 65.
        double lat0 = this.cy - this.step * Math.floor((this.cy + 90) / this.step);
        for (double lat = lat0; lat <= 90; lat += this.step) {
            List<double[]> pts = new ArrayList<double[]>();
            for (double lon = -180; lon <= 180; lon += this.res) {
                pts.add(new double[] {lon, lat});
            }
            this.addLines(pts, lines);
        }
        return lines.toArray(new JSDOGeometry[0]);
    }

    private void addLines(List<double[]> pts, List<JSDOGeometry> lines) {
        List<Double> ords = new ArrayList<Double>();
        // The extra pass at i == pts.size() has no point, so it flushes the last run like a failed
        // projection does.
        for (int i = 0; i <= pts.size(); i++) {
            Proj.P2 p = i < pts.size() ? this.proj.forward(pts.get(i)[0], pts.get(i)[1]) : null;
            if (p != null) {
                ords.add(p.x);
                ords.add(p.y);
            } else {
                // Four ordinates are two points; a lone projected point makes no line and is
                // dropped.
                if (ords.size() >= 4) {
                    double[] o = new double[ords.size()];
                    for (int k = 0; k < o.length; k++) {
                        o[k] = ords.get(k);
                    }
                    // Gtype 2002 is a 2-D line string; elemInfo {1, 2, 1} marks one element
                    // starting at ordinate 1 with straight segments.
                    lines.add(new JSDOGeometry(2002, this.srid, null, new int[] {1, 2, 1}, o));
                }
                ords.clear();
            }
        }
    }

    /** The style the lines are drawn with. */
    public static Style getStyle() {
        return STYLE;
    }
}
