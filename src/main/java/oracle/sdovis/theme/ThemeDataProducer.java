package oracle.sdovis.theme;

import java.awt.geom.Rectangle2D;

import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;

/**
 * Loads the styled features of one theme for a map request and answers questions about them.
 */
public interface ThemeDataProducer {
    Theme getTheme();

    /**
     * Loads the features inside queryWin (in the master SRS of vc); returns how many there are.
     */
    int prepareData(Rectangle2D queryWin, VisContext vc) throws DataException;

    /**
     * Runs after prepareData, e.g. the theme's post-processors.
     */
    void postPreparation(VisContext vc);

    int size();

    StyledFeatureI getStyledFeature(int idx);

    StyledFeatureI[] getStyledFeatures();

    void setStyledFeatures(StyledFeatureI[] sfs);

    /**
     * xmin, ymin, xmax, ymax of the prepared features, or null.
     */
    double[] getDataMBR();

    StyledFeatureI[] getSelectedFeatures(Rectangle2D window);

    /**
     * The features inside window as a new theme called name.
     */
    LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name);

    /**
     * A new, empty feature of the class this theme's features have.
     */
    StyledFeatureI getNewStyledFeatureInstance();

    /**
     * Stops a load in progress.
     */
    void abort();

    /**
     * Releases the prepared features.
     */
    void destroy();
}
