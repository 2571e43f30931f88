package oracle.sdovis.theme;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;

/**
 * Holds features that are already prepared (in memory), selects them by window and hands a
 * selection on as a LocalTheme. The other producers keep their loaded features in one.
 */
public class LocalThemeDataProducer implements ThemeDataProducer {
    private static final StyledFeatureI[] NONE = new StyledFeatureI[0];
    private final Theme owner;
    private StyledFeatureI[] features = NONE;
    private boolean backupNeeded = true;

    public LocalThemeDataProducer(Theme owner) {
        this.owner = owner;
    }

    public Theme getTheme() {
        return this.owner;
    }

    /**
     * When true (the default) an array given to setStyledFeatures is copied, so later changes to
     * the caller's array are not seen here; false keeps the caller's array.
     */
    public void setBackupNeeded(boolean v) {
        this.backupNeeded = v;
    }

    public void setStyledFeatures(StyledFeatureI[] sfs) {
        this.features = sfs == null ? NONE : this.backupNeeded ? sfs.clone() : sfs;
    }

    /**
     * A null list leaves no features.
     */
    public void setStyledFeatures(List sfs) {
        this.features = sfs == null ? NONE : (StyledFeatureI[]) sfs.toArray(NONE);
    }

    /**
     * The features are already here; nothing is loaded.
     */
    public int prepareData(Rectangle2D queryWin, VisContext vc) {
        return this.features.length;
    }

    /**
     * Prepared features need no further work.
     */
    public void postPreparation(VisContext vc) {
    }

    public int size() {
        return this.features.length;
    }

    /**
     * Null for an index outside 0..size()-1.
     */
    public StyledFeatureI getStyledFeature(int idx) {
        return idx >= 0 && idx < this.features.length ? this.features[idx] : null;
    }

    public StyledFeatureI[] getStyledFeatures() {
        return this.features;
    }

    /**
     * Union of the features' bounding boxes, or null when no feature has a geometry.
     */
    public double[] getDataMBR() {
        double[] r = null;
        for (StyledFeatureI f : this.features) {
            double[] m = mbr(f);
            if (m == null) {
                continue;
            }
            if (r == null) {
                r = m;
            } else {
                r = new double[] {Math.min(r[0], m[0]), Math.min(r[1], m[1]), Math.max(r[2], m[2]), Math.max(r[3], m[3])};
            }
        }
        return r;
    }

    /**
     * Features whose bounding box touches window; all of them for a null or full-extent window.
     * Features without geometry are only in the latter.
     */
    public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
        if (window == null || MapMaker.isSpecial(window)) {
            return this.features;
        }
        ArrayList<StyledFeatureI> hits = new ArrayList<StyledFeatureI>();
        for (StyledFeatureI f : this.features) {
            double[] m = mbr(f);
            if (m != null && m[0] <= window.getMaxX() && m[2] >= window.getMinX()
                    && m[1] <= window.getMaxY() && m[3] >= window.getMinY()) {
                hits.add(f);
            }
        }
        return hits.toArray(NONE);
    }

    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name) {
        return new LocalTheme(name, this.owner.getDataSourceName(), getSelectedFeatures(window));
    }

    public StyledFeatureI getNewStyledFeatureInstance() {
        return new StyledFeature();
    }

    /**
     * Nothing is ever loading here.
     */
    public void abort() {
    }

    public void destroy() {
        this.features = NONE;
    }

    /**
     * xmin, ymin, xmax, ymax of the feature's geometry (3D boxes keep x and y), or null.
     */
    private static double[] mbr(StyledFeatureI f) {
        JSDOGeometry g = f.getGeometry();
        double[] m = g == null ? null : g.getMBR();
        if (m == null) {
            return null;
        }
        int d = m.length / 2;
        return new double[] {m[0], m[1], m[d], m[d + 1]};
    }
}
