package oracle.sdovis.theme;

import java.util.Hashtable;

import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.stylex.HeatMapStyle;

/**
 * Helpers shared by the theme producers.
 */
public class ThemeUtils {
    /**
     * Joins the values of a multi-column key into one feature ID.
     */
    public static final String KEY_VALUE_DELIMITER = "|";

    /**
     * True when the theme's feature style is a heat map; the request's dynamic styles are looked
     * at before the data source's styles.
     */
    public static boolean isHeatMapTheme(ThemeDefinition def, VisContext vc) {
        String name = def.getFeatureStyleName();
        if (name == null) {
            return false;
        }
        Hashtable dyn = vc == null ? null : vc.getDynamicStyles();
        Object sty = dyn == null ? null : dyn.get(name);
        if (sty == null) {
            StyleCache sc = DSManager.getStyleCache(def.getDataSourceName());
            sty = sc == null ? null : sc.get(name);
        }
        return sty instanceof HeatMapStyle;
    }
}
