package oracle.sdovis;

/**
 * A feature of a heat map: only a point counts, so any other geometry is kept as the centre of
 * its bounding box.
 */
public class HMPointFeature extends StyledFeature {

    @Override
    public void setGeometry(JSDOGeometry g) {
        double[] m = g == null || g.getType() == JSDOGeometry.GTYPE_POINT ? null : g.getMBR();
        super.setGeometry(m == null ? g : new JSDOGeometry(2001, g.getSRID(),
            new double[] {(m[0] + m[m.length / 2]) / 2, (m[1] + m[m.length / 2 + 1]) / 2}, null, null));
    }
}
