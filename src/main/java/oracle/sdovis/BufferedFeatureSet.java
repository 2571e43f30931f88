package oracle.sdovis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A feature set held in memory. Its index sorts the features by the west edge of their bounding
 * box, so a search only visits those starting west of the window's east edge.
 */
public class BufferedFeatureSet implements FeatureSet {
    private final List<StyledFeatureI> features;
    /** Indexed features with their MBRs {xl, yl, xh, yh}, sorted by xl. */
    private StyledFeatureI[] sorted = new StyledFeatureI[0];
    private double[][] mbrs = new double[0][];

    public BufferedFeatureSet(int initialCapacity) {
        this.features = new ArrayList<StyledFeatureI>(initialCapacity);
    }

    public void add(StyledFeatureI f) {
        this.features.add(f);
    }

    /** Features without geometry are left out of the index. */
    public void updateIndex() {
        List<Object[]> l = new ArrayList<Object[]>();
        for (StyledFeatureI f : this.features) {
            double[] m = f.getGeometry() == null ? null : f.getGeometry().getMBR();
            if (m != null) {
                int h = m.length / 2;
                l.add(new Object[] {f, new double[] {m[0], m[1], m[h], m[h + 1]}});
            }
        }
        l.sort(Comparator.comparingDouble(o -> ((double[]) o[1])[0]));
        this.sorted = new StyledFeatureI[l.size()];
        this.mbrs = new double[l.size()][];
        for (int i = 0; i < l.size(); i++) {
            this.sorted[i] = (StyledFeatureI) l.get(i)[0];
            this.mbrs[i] = (double[]) l.get(i)[1];
        }
    }

    public FeatureSet anyInteract(GeoRectangle r) {
        BufferedFeatureSet res = new BufferedFeatureSet(16);
        for (int i = 0; i < this.sorted.length && this.mbrs[i][0] <= r.xh; i++) {
            double[] m = this.mbrs[i];
            if (m[2] >= r.xl && m[1] <= r.yh && m[3] >= r.yl) {
                StyledFeatureI f = this.sorted[i];
                res.add(f instanceof StyledFeature ? ((StyledFeature) f).clone() : f);
            }
        }
        return res;
    }

    public List<StyledFeatureI> getAllFeatures() {
        return this.features;
    }

    /** Geometries whose SRID cannot be transformed to srid are kept as they are. */
    public void transformTo(int srid) {
        for (StyledFeatureI f : this.features) {
            JSDOGeometry g = f.getGeometry();
            UnaryOperator<double[]> t = g == null ? null : SRS.transformer(g.getSRID(), srid);
            if (t != null) {
                f.setGeometry(g.mapXY(t, srid));
            }
        }
    }
}
