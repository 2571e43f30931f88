package oracle.sdovis;

import java.util.List;

/**
 * A set of styled features that can be searched by window.
 */
public interface FeatureSet {
    void add(StyledFeatureI f);

    /** Rebuilds the search index after adds. */
    void updateIndex();

    /**
     * The features whose bounding box meets r (in the set's SRID), as a new set of copies, so
     * changing them leaves this set alone; never null.
     */
    FeatureSet anyInteract(GeoRectangle r);

    /** The features, as a list the caller may change. */
    List<StyledFeatureI> getAllFeatures();

    /** Transforms every geometry to srid, in place. */
    void transformTo(int srid);
}
