package oracle.sdovis;

import oracle.sdovis.theme.LocalThemeDataProducer;

/**
 * A theme whose features are given, not loaded: e.g. a selection of another theme's features.
 */
public class LocalTheme extends Theme {
    public LocalTheme(String name, String dataSourceName, StyledFeatureI[] features) {
        super(name, dataSourceName, null);
        LocalThemeDataProducer p = new LocalThemeDataProducer(this);
        p.setStyledFeatures(features);
        setDataProducer(p);
    }
}
