/*
 * Reprojects a theme's already prepared features in place, from the SRID from_srid to to_srid.
 * Missing or non-numeric parameters make parseInt fail when the processor is built. process
 * replaces each feature's geometry with its coordinates mapped through SRS.transformer. It returns
 * null and changes nothing when there is no transformer or no producer.
 */
package oracle.sdovis.ppp;

import java.util.Map;
import java.util.function.UnaryOperator;

import oracle.sdovis.SRS;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.theme.ThemeDataProducer;

/**
 * Transforms a theme's feature geometries in the mid tier, from the SRID "from_srid" to "to_srid".
 */
public class CSTransformP3 implements PPPInterface {
    private final int fromSrid;
    private final int toSrid;

    public CSTransformP3(Map<String, String> params) {
        this.fromSrid = Integer.parseInt(params.get("from_srid"));
        this.toSrid = Integer.parseInt(params.get("to_srid"));
    }

    public Object process(Theme theme, VisContext vc, Object arg) {
        UnaryOperator<double[]> f = SRS.transformer(this.fromSrid, this.toSrid);
        ThemeDataProducer p = theme.getDataProducer();
        if (f == null || p == null)
            return null;
        // The loop covers only the features the producer already holds, so process must run after
        // prepareData.
        for (int i = 0; i < p.size(); i++) {
            StyledFeatureI sf = p.getStyledFeature(i);
            if (sf != null && sf.getGeometry() != null)
                sf.setGeometry(sf.getGeometry().mapXY(f, this.toSrid));
        }
        return null;
    }
}
