package oracle.sdovis.stylex;

import oracle.sdovis.style.StyleException;

import org.w3c.dom.Document;

/**
 * Picks a style per value range or value set: RangedBucket and CollectionBucket elements under Buckets, or equal ranges (nbuckets, styles) on Buckets itself.
 */
public class BucketStyle extends AdvancedStyle {
    public BucketStyle(Document doc) throws StyleException {
        super(doc, "BucketStyle", true);
    }
}
