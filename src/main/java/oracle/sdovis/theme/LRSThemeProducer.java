/*
 * Loads the features of an LRS theme from its database data source, or from a cache held on the
 * theme definition, as styled features ready for rendering. It then hands them to a
 * LocalThemeDataProducer, which answers the size, lookup and selection calls. On the main path,
 * prepareData calls loadFeaturesInWindow, which splits and converts the request window, checks the
 * theme's scale limits and switches workspace. loadFeaturesInAdjustedMBR then runs the query
 * helper's statement, and readCurrentRow turns each row into a styled feature that is shifted,
 * projected and added to the data extent. The running statement is kept in a field and a volatile
 * aborted flag is polled in the load loop, so abort() from another thread can stop a load.
 * Post-preparation processors registered while loading, such as a mid-tier coordinate transform,
 * run later through postPreparation.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.mapviewer.utils.MapCSBean;
import oracle.sdovis.BuiltinStyles;
import oracle.sdovis.DataException;
import oracle.sdovis.Graticule;
import oracle.sdovis.HMPointFeature;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ppp.CSTransformP3;
import oracle.sdovis.ppp.PPPInterface;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.I18nUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

public class LRSThemeProducer implements ThemeDataProducer
{
    private final static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
    /**
     * The theme this producer serves; the proxy methods build their LocalThemeDataProducer for it.
     */
    protected Theme               owner;
    /**
     * The owner's definition, cast in the constructor, so a theme whose definition is not an
     * LRSThemeDefinition fails there with a ClassCastException.
     */
    protected LRSThemeDefinition  def;
    /**
     * Holds the prepared features; null until setStyledFeatures runs and again after destroy(), in
     * which case the proxy methods return 0 or null.
     */
    LocalThemeDataProducer    features;
    /**
     * Bounding box of the geometries loaded by the last query, reset to null before each query and
     * grown by extendMbr.
     */
    Rectangle2D               mDataExtent;
    /**
     * Bind values passed to the query helper's prepare call for every query this producer runs.
     */
    private Object[]               bindingParameters = null;
    /**
     * The statement of the query in progress, kept in a field so that abort() can cancel it from
     * another thread.
     */
    private PreparedStatement            stmt = null;
    //keeping track of the data preparation status, if aborted, all activity should stop.
    private volatile boolean        aborted = false;

    /**
     * Request windows stored by setRequestMBR and setRequestMBR2; every entry stays NaN until the
     * first load stores a window.
     */
    private double[]                queryMBR = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
    private double[]                queryMBR2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

    /**
     * Private, so every instance comes from the public constructor with a theme.
     */
    private LRSThemeProducer()
    {}

    //name of any localized resource specified
    private String                   resourceClass = null;

    //for optionally applying post-preparation processing (PPPs)
    private List<PPPInterface>       p3List = null;

    /**
     * Each load loop yields the thread after this many features, so long loads let other threads
     * run.
     */
    private final static int YIELD_COUNT = 1000;

    /**
     * Binds the producer to a theme and its binding values; no database work happens until
     * prepareData or fetchFeatures is called.
     */
    public LRSThemeProducer(Theme t, Object[] bindingVariables)
    {
        owner  = t;
        def    = (LRSThemeDefinition)t.getDefinition();

        // The query helper is created once and stored on the definition, so later producers for
        // the same definition reuse it.
        LRSThemeQueryHelper queryHelper = def.getQueryHelper();
        if (queryHelper == null) {
            queryHelper = new LRSThemeQueryHelper(def);
            def.setQueryHelper(queryHelper);
        }

        bindingParameters = bindingVariables;
        //get resourceClass if any
        resourceClass = def.getResourceClassName();
    }

    @Override
    public Theme getTheme()
    {
        return owner;
    }

    //
    // -------------- methods that proxy to features LocalThemeDataProducer ---------------------
    //
    @Override
    public int size()
    {
        // The proxy methods below delegate to the prepared LocalThemeDataProducer and fall back to
        // 0 or null before any data has been prepared.
        if(features != null)
            return features.size();
        return 0;
    }

    @Override
    public void setStyledFeatures(StyledFeatureI[] sfs)
    {
        // Each call replaces the previous feature set with a fresh LocalThemeDataProducer instead
        // of adding to it.
        features = new LocalThemeDataProducer(getTheme());
        features.setStyledFeatures(sfs);
    }

    /*
      Query all styled features within the given MBR and have the styled
      features ready for rendering and spatial/attribute ops.
      If the MBR is the full extent, load all features */
    @Override
    public int prepareData(Rectangle2D queryWin, VisContext vc)
        throws DataException
    {
        // The flag is cleared at the start of each preparation, so an abort of an earlier load
        // does not stop this one.
        aborted = false;
        double xl = 0.0, yl = 0.0, xh = 0.0, yh = 0.0;

        //handle fullExtent
        boolean fullextent = MapMaker.isSpecial(queryWin);
        // For the special full-extent window, infinite bounds are passed on;
        // loadFeaturesInAdjustedMBR then recognises them as full extent through
        // MapMaker.isSpecial.
        if(fullextent)
        {
            xl = Double.NEGATIVE_INFINITY;
            yl = Double.NEGATIVE_INFINITY;
            xh = Double.POSITIVE_INFINITY;
            yh = Double.POSITIVE_INFINITY;
        }
        else
        {
            xl = queryWin.getMinX();
            yl = queryWin.getMinY();
            xh = queryWin.getMaxX();
            yh = queryWin.getMaxY();
        }

        List styledFeaturesVec=null;
        //check whether it is a heat map theme
        def.isHeatMapTheme = ThemeUtils.isHeatMapTheme(def, vc);
        // The heat-map flag is set just before loading because getNewStyledFeatureInstance reads
        // it for every feature it creates.
        try {
            //update features with latest values
            styledFeaturesVec = loadFeaturesInWindow(xl, yl, xh, yh, vc);
        }
        catch(Exception e)
        {
            // A missing message also falls into the else branch below, so an exception without a
            // message is reported as a user abort.
            String emsg = e.getMessage();
            //Note: "ORA-01013: user requested cancel of current operation" is
            //thrown when the user cancels the request from query in progress. So
            //no need to save this; just let the caller know such
            if (emsg != null && emsg.indexOf("ORA-01013") < 0)
            {
                // Any other failure is logged at SEVERE with the theme name and passed on as a
                // DataException that wraps the cause.
                log.log(Level.SEVERE, "*** Exception while querying theme: " +
                        def.getName(), e);
                throw new DataException("Exception while querying theme: " + def.getName(), e);
            }
            else
            {
                throw new DataException("Aborted by user.", e);
            }
        }

        // When loading returned null (no connection, failed transform or scale out of range),
        // setStyledFeatures installs an empty producer and 0 is returned.
        return setStyledFeatures(styledFeaturesVec);
    }

    /*
      Fetch features from in-memory cache
      @param queryWin: the query window for fetching the styled features
      @param vc: visualization context
    */
    Vector fetchFromInMemoryCache(Rectangle2D queryWin, VisContext vc)
        throws DataException
    {
        // Set only when a rotated window was computed; it tells the feature loop to rotate every
        // geometry.
        boolean applyRotation = false;
        Rectangle2D qwindow = queryWin;
        double xl = queryWin.getMinX();
        double xh = queryWin.getMaxX();
        double yl = queryWin.getMinY();
        double yh = queryWin.getMaxY();
        log.finest("Search window: " + xl + "," + yl + "," + xh + "," + yh);
        Vector styledFeaturesVec = new Vector(128, 128);

        // An infinite current scale skips both the scale-limit checks and the rotation handling
        // below.
        double masterScale = vc.getCurrentScale();
        // Labels are switched back on at every call; the label-scale check below may turn them off
        // again for this request.
        getTheme().setShowLabels(true);
        if(masterScale != Double.POSITIVE_INFINITY && masterScale != Double.NEGATIVE_INFINITY)
        {
           double scale = masterScale;
           // For RATIO scale types, the current scale is converted through the theme's SRS at the
           // window centre before being compared with the theme's limits.
           if ("RATIO".equals(getTheme().getScaleType()))
           {
               SRSCache sc  = DSManager.getSRSCache(def.getDataSourceName());
               SRS      srs = sc.get(def.getSrid());
               // Without an SRS for the theme's srid the error is reported to the context and an
               // empty vector is returned.
               if (srs == null)
               {
                   vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
                   return styledFeaturesVec;
               }

               if (queryWin != null)
               {
                   scale = srs.getRatioScale(masterScale, new Point2D.Double(queryWin.getCenterX(), queryWin.getCenterY()));
               }
               else
               {
                   scale = srs.getRatioScale(masterScale, null);
               }
               log.finer("Ratio scale to compare: " + scale);
           }
           // Out of the render range, nothing is returned; out of the label range only, features
           // are still returned but labels are hidden.
           if(!getTheme().withinRenderScaleLimits(scale))
           {
               log.finer("Scale definition for theme " + getTheme().getName() + " is out of range.");
               return styledFeaturesVec;
           }
           else if(!getTheme().withinLabelScaleLimits(scale))
           {
               log.finer("Label Scale definition for theme " + getTheme().getName() +
                                                " is out of range. Labels will not be rendered.");
               getTheme().setShowLabels(false);
           }

           // The search window is widened to the union of the original window and its rotated MBR.
           // For example, rotating a square window by 45 degrees gives a larger box, and the cache
           // is searched with that larger box.
           if(vc.getRotation() != 0.0)
           {
               double[] rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
               if(rmbr != null)
               {
                   xl = Math.min(rmbr[0], xl);
                   yl = Math.min(rmbr[1], yl);
                   xh = Math.max(rmbr[2], xh);
                   yh = Math.max(rmbr[3], yh);
                   log.finest("Rotation angle: " + vc.getRotation());
                   log.finest("Search window for rotation: " +  xl + "," + yl + "," + xh + "," + yh);
                   applyRotation = true;
                   qwindow = new Rectangle2D.Double(xl, yl, (xh-xl), (yh-yl));
               }
               else
                   log.info("Rotated MBR is null. Rotation ignored.");
           }
        }

        //load resource bundle if specified
        ResourceBundle resourceBundle=null;
        // The resource bundle is loaded only when both a resource class and a user language are
        // set; without it, labels are not translated.
        if (resourceClass != null && vc.getUserLanguage() != null)
               resourceBundle = I18nUtil.getRB(resourceClass, vc.getUserLanguage());

        // The cache search uses the possibly widened window; the shift below uses the tile window
        // or the context's query window.
        Vector FeaturesVec = getStyledFeatures(qwindow);
        if(FeaturesVec != null)
        {
            // Tile requests shift geometries into the tile's own window; other requests use the
            // whole query window.
            Rectangle2D qwin = vc.isTileRequest() ? queryWin : vc.getQueryWindow();
            Proj  proj = vc.getProjection();
            for(int i = 0; i < FeaturesVec.size(); i++)
            {
                StyledFeatureI sf  = (StyledFeatureI)FeaturesVec.get(i);
                JSDOGeometry geom = sf.getGeometry();
                // Rotation is about the centre of the widened window; a feature whose rotation or
                // recast fails is dropped.
                if(applyRotation)
                {
                    JGeometry geomRot = Util.rotateGeometry(geom, (xl+xh)/2.0, (yl+yh)/2.0, vc.getRotation());
                    if(geomRot != null)
                    {
                        geom = JSDOGeometry.recast(geomRot);
                        if (geom == null)
                            continue;
                    }
                    else
                        continue;
                }

                //shift geoms so that they fit in the query window
                geom = vc.getSrs().shift(geom, qwin);
                if(geom == null)
                    continue;
                // Under a projection, any feature that contains the projection's opposite point is
                // dropped before projecting, and so is any feature whose projection returns null.
                if(proj != null)
                {
                    Proj.P2 p = proj.getOpposite();
                    if(geom.pointInPolygon(p.x, p.y))
                        continue;
                    geom = SRS.proj(geom, proj, 0);
                    if(geom == null)
                        continue;
                }

                // Each cached feature is copied into a new instance carrying the transformed
                // geometry, so the cached feature and its geometry are left unchanged.
                StyledFeatureI sfnew = getNewStyledFeatureInstance();
                sfnew.setShapeSimplified(sf.isShapeSimplified());
                sfnew.setID(sf.getID());
                sfnew.setFeatureStyleName(sf.getFeatureStyleName());
                sfnew.setDataSource(sf.getDataSource());
                sfnew.setThemeName(def.getName());
                String label =  sf.getLabel();
                sfnew.setLabel(sf.getLabel());
                // The translated label is taken from the resource bundle only when there is a
                // label and a bundle was loaded.
                if(label != null && resourceBundle != null)
                    sfnew.setTranslatedLabel(I18nUtil.getTranslation(label, resourceBundle));
                sfnew.setLabelStyleName(sf.getLabelStyleName());
                sfnew.setRenderableAttributes(sf.getRenderableAttributes());
                sfnew.setIdentifiableAttributes(sf.getIdentifiableAttributes());
                sfnew.setRenderingRules(sf.getRenderingRules());

                sfnew.setGeometry(geom);
                styledFeaturesVec.addElement(sfnew);
            }
        }

        return styledFeaturesVec;
    }

    /**
     * Runs any registered post-preparation processors (PPPs) on the owner theme.
     */
    @Override
    public void postPreparation(VisContext vc)
    {
        //fire P3s if any
        if(p3List != null)
        {
           // Processors run in the order they were added, each given the owner theme and the
           // context.
           for(int i = 0; i < p3List.size(); i++)
           {
               PPPInterface ppp = p3List.get(i);
               ppp.process(owner, vc, null);
           }
        }
    }

    @Override
    public StyledFeatureI getStyledFeature(int idx)
    {
        if(features != null)
            return features.getStyledFeature(idx);
        return null;
    }

    @Override
    public double[] getDataMBR()
    {
        if(features == null)
            return null;
        return features.getDataMBR();
    }

    @Override
    public StyledFeatureI[] getStyledFeatures()
    {
        if(features != null)
           return features.getStyledFeatures();
        return null;
    }

    @Override
    public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name)
    {
        if(features != null)
            return features.getSelectedFeaturesAsTheme(window, name);
        return null;
    }

    @Override
    public StyledFeatureI[] getSelectedFeatures(Rectangle2D window)
    {
        if(features != null)
            return features.getSelectedFeatures(window);
        return null;
    }

    /**
     * Failures are reported through vc.processDataError, and then null is returned, whether the
     * data source gave no connection or threw an exception.
     */
    public Connection getDBConnection(VisContext vc) throws DataException
    {
        Connection conn = null;
        try
        {
            conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
            if(conn != null)
                return conn;
            vc.processDataError(null, log, "Cannot obtain connection for data source: " + def.getDataSourceName() + ". Max connection limit reached?" );
            return null;
        }
        catch(Exception ex)
        {
            vc.processDataError(ex, log, "Exception when obtaining connection for data source: " + def.getDataSourceName());
            return null;
        }
    }

    // transform query MBR from master table's srid to the theme's native srid.
    private boolean transformQueryMBRFromMasterToNative(double[] inmbrValid, double[] inmbrValid2,
                          double[] qmbr, double[] qmbr2, Connection conn, VisContext vc) throws DataException
    {
        // Only for a finite current scale is the first valid window converted from the master srid
        // to the theme's srid; otherwise qmbr is left as it is and true is returned.
        double masterScale = vc.getCurrentScale();
        if(masterScale != Double.POSITIVE_INFINITY && masterScale != Double.NEGATIVE_INFINITY)
        {
            double outmbr[] = Util.convertMBR(inmbrValid, vc.getMasterSRID(), def.getSrid(), conn);
            // A null result from the conversion is reported as an error and makes the caller stop
            // loading.
            if (outmbr != null)
            {
                for (int k=0; k<4; k++) {
                    qmbr[k] = outmbr[k];
                }
                log.finest("Transformed query box:[" + qmbr[0] + "," + qmbr[1] + " " + qmbr[2] + "," + qmbr[3] + "]");
            }
            else
            {
                vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
                return false;
            }
        }
        return true;
    }

    //merges the two split request MBRs into one MBR.
    private void mergeReqMBRs(double[] qmbr1, double[] qmbr2, double[] mbr )
    {
        // A missing or NaN first window leaves mbr unchanged.
        if(qmbr1==null || Double.isNaN(qmbr1[0]))
        {
            log.finest("Error in qmbr1: request window not properly specified. ");
            return;
        }

        //the y extent is taken from the first MBR
        mbr[1] = qmbr1[1];
        mbr[3] = qmbr1[3];

        //widen the first MBR by the width of the second one, on the side where the second one lies.
        if(qmbr2 != null && !Double.isNaN(qmbr2[0]))
        {
            // The second window lies to the left of the first when its maximum x is below the
            // first's minimum x. For example, first [170,-10,180,10] and second [-180,-10,-175,10]
            // give [170,-10,185,10]; the width of 5 is added to the right.
            if(qmbr1[0] > qmbr2[2])
            {
               mbr[0] = qmbr1[0];
               mbr[2] = qmbr1[2] + (qmbr2[2] - qmbr2[0]);
            }
            else
            {
                // Otherwise the first window is widened leftward by the second window's width,
                // keeping its own maximum x.
                mbr[0] = qmbr1[0] - (qmbr2[2] - qmbr2[0]);
                mbr[2] = qmbr1[2];
            }
        }
        else
        {
            mbr[0] = qmbr1[0];
            mbr[2] = qmbr1[2];
        }
    }

    //check theme scale
    private boolean checkThemeScale(double xi, double yi, double xf, double yf, double[] qmbr1,  double[] qmbr2,
                                    Connection conn, VisContext vc) throws DataException
    {
        // qmbr1 is the window in the theme's srid, and xi..yf is the same window in the master
        // srid.
        double xl = qmbr1[0], yl = qmbr1[1];
        double xh = qmbr1[2], yh = qmbr1[3];

        SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
        SRS      srs = sc.get(def.getSrid());

        // The factor is the ratio of window heights, native over master. For example, a native
        // height of 200000 against a master height of 2 gives a factor of 100000, which converts
        // the master scale into the native units.
        double factor = Math.abs(yh - yl)/ Math.abs(yf - yi);
        double masterScale = vc.getCurrentScale();
        log.finer("[Master scale] " + masterScale + " [Theme scale factor] " + factor);
        double scale = masterScale * factor;

        if ("RATIO".equals(getTheme().getScaleType()))
        {
            double centerx=0.0, centery=0.0;

            // When data is transformed to the master srid at the mid tier, the master SRS and the
            // master window's centre are used and the height factor is dropped.
            if (vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                    def.getSrid() != vc.getMasterSRID()) //mid-tier CS transform
            {
                //ignore the scale factor if data will be transformed at the mid-tier
                //level to the master SRID
                srs = sc.get(vc.getMasterSRID());
                centerx = (xi+xf)/2.0;
                centery = (yi+yf)/2.0;
                factor = 1.0;
            }
            else
            {
                //in case vis data tbl different form master tbl
                centerx = (xl+xh)/2.0;
                centery = (yl + yh)/2.0;
            }

            //use world origin for tile-queries when the srid is geodetic
            if (vc.isTileRequest() && srs != null && srs.isGeodetic())
            {
                // For geodetic tile queries the ratio scale is taken at the world origin rather
                // than at the window centre.
                centerx = 0.0;
                centery = 0.0;
            }

            // Without an SRS the ratio scale cannot be computed, so an error is reported and
            // loading stops; the ratio scale is then rounded to a whole number.
            if (srs == null)
            {
                vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
                return false;
            }
            //round it off
            scale = Math.round(srs.getRatioScale(masterScale * factor,
                    new Point2D.Double(centerx, centery)));
            log.finer("Ratio scale to compare: " + scale);
        }
        // Returns false only when the scale is outside the render limits; outside the label limits
        // it hides labels but still returns true.
        if(!getTheme().withinRenderScaleLimits(scale))
        {
            log.finer("Scale definition for theme " + getTheme().getName() + " is out of range.");
            return false;
        }
        else if(!getTheme().withinLabelScaleLimits(scale))
        {
            log.finer("Label Scale definition for theme " + getTheme().getName() +
                      " is out of range. Labels will not be rendered.");
            getTheme().setShowLabels(false);
        }

        return true;
    }

    /**
     * Runs the theme query for the adjusted native window, converts rows to styled features, and
     * returns them in result-set order followed by any hook and graticule features.
     */
    private List loadFeaturesInAdjustedMBR(double[] qmbr, double xi, double yi, double xf, double yf,
        boolean isGeodetic, Connection conn, VisContext vc, boolean isOracleDB, boolean csTransform)
        throws Exception
    {
        long t0 = System.currentTimeMillis();
        StyledFeatureI sf=null;
        List styledFeatureList  = new ArrayList(YIELD_COUNT);

        double xl = qmbr[0], yl = qmbr[1];
        double xh = qmbr[2], yh = qmbr[3];

        stmt = null; // the field, so abort() can cancel this query
        ResultSet            rs = null;
        int cnt = 0;
        long t1 = 0, t2 = 0, t3 = 0;
        String _query = null;
        try {
            t1 = System.currentTimeMillis();

            // Infinite bounds, as passed by prepareData for the full extent, select the
            // full-extent form of the query and the full-extent hook below.
            boolean isFullExtent = MapMaker.isSpecial(xl, yl, xh, yh);

            AbstractDBDataSource ads = (AbstractDBDataSource)DSManager.get(def.getDataSourceName());
            String               dbVersion = ads.getDbProductVersion();
            //calcuate the screen resolution when hiding small features if
            //decorator's MinimumFeatureSizePx has been set.
            if (isOracleDB && getTheme().getDecorator().getMinimumFeatureSizePx() > 0 &&
                (dbVersion.indexOf(" 10.2") > 0 || dbVersion.indexOf(" 10.1.0.3") > 0 ||
                 dbVersion.indexOf(" 10.1.0.4") > 0 || Util.is11gOrAfter(dbVersion) ))
            {
                double viewResX = vc.getDeviceWindow().getWidth();
                double viewResY = vc.getDeviceWindow().getHeight();
                double resx = (xh - xl) / viewResX;
                double resy = (yh - yl) / viewResY;
                //take the smaller resolution, scaled by the minimum feature size in pixels
                double res = Math.min(resx, resy ) * getTheme().getDecorator().getMinimumFeatureSizePx();
                if (isGeodetic)
                {
                    double earthRadius = 6378137;
                    res *= (Math.PI * earthRadius / 180.0);
                }
            }

            //let the implementing class determine the suitable query
            String themequery = def.getQueryHelper().buildQueryString(isFullExtent, vc, isOracleDB);
            _query = themequery;
            log.finest("Theme query [ " + def.name + " ]: " + themequery);

            // The statement is prepared and assigned to the field before execution, so an abort()
            // arriving during execution can cancel it.
            stmt = def.getQueryHelper().prepare(conn, themequery, bindingParameters, vc);
            // The fetch size comes from the owner theme.
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("[ " + def.getName() +  " ] Fetch size: " + stmt.getFetchSize());

            t2 = System.currentTimeMillis();
            rs = stmt.executeQuery();
            t3 = System.currentTimeMillis();
            // A null result set returns null, and the finally block still restores the workspace
            // and logs the timing.
            if(rs == null)
                return null;

            ResultSetMetaData rsmeta = rs.getMetaData();
            // The extent is rebuilt from scratch for this query by extendMbr.
            mDataExtent = null;
            Proj     proj = vc.getProjection();
            // The rendering-rule table is built once per query and used by readCurrentRow for
            // every row.
            Hashtable rrulehash = buildRenderingRuleHash();

            //load resource bundle if specified
            ResourceBundle resourceBundle=null;
            if (resourceClass != null && vc.getUserLanguage() != null)
                    resourceBundle = I18nUtil.getRB(resourceClass, vc.getUserLanguage());

            Rectangle2D qwin=null;
            // Tile requests shift geometries into the tile's native window; other requests shift
            // them into the context's query window.
            if(vc.isTileRequest())
                qwin = new Rectangle2D.Double(xl, yl, (xh-xl), (yh-yl));
            else
                qwin = vc.getQueryWindow();

            //get max features to be prepared for optimal performance
            long maxFeaturesToBePrepared = getTheme().getDecorator().getMaxFeaturesToBePrepared();
            log.finest ("Max features to be prepared: " + maxFeaturesToBePrepared);
            // The loop stops on abort, at the end of the rows, or once the list reaches the
            // decorator's maximum; a maximum of zero or less means no limit.
            while(!aborted && rs.next() &&
                  (maxFeaturesToBePrepared <= 0 || styledFeatureList.size() < maxFeaturesToBePrepared))
            {
                // Rows whose geometry could not be read come back as null and are skipped.
                sf = readCurrentRow(rs, rsmeta, vc, isOracleDB, csTransform, rrulehash, resourceBundle);
                if(sf == null) continue;

                JSDOGeometry geom = sf.getGeometry();

                // Geometries are shifted into the query window first; null results are dropped.
                geom = vc.getSrs().shift(geom, qwin);
                if (geom == null)
                    continue;
                // Under a projection, geometries containing the projection's opposite point are
                // skipped, as are those the projection returns as null.
                if(proj != null)
                {
                    Proj.P2 p = proj.getOpposite();
                    if(geom.pointInPolygon(p.x, p.y))
                        continue;
                    geom = SRS.proj(geom, proj, 0);
                    if (geom == null)
                        continue;
                }

                // The extent grows with the projected geometry's MBR, so it is expressed in the
                // same space as the features.
                double[] mbr = geom.getMBR();
                extendMbr(mbr);

                sf.setGeometry(geom);
                cnt++;
                styledFeatureList.add(sf);
                // The thread yields every YIELD_COUNT features, and every 5000 features a progress
                // message is logged at FINEST.
                if (cnt % YIELD_COUNT == 0)
                {
                    Thread.currentThread();
                    Thread.yield();
                }

                if (cnt % 5000 == 0)
                    log.finest("# of features loaded so far: " + cnt);

            } //while(rs.next)

            // Subclass hooks add features that are not in the query result: new features for the
            // full extent, edited ones clipped to the native window otherwise.
            if(isFullExtent)
                loadNewFeatures(styledFeatureList);
            else
            {
                //load edited features within the query window
                Rectangle2D rc = new Rectangle2D.Double(xl, yl, (xh-xl), (yh-yl));
                loadEditFeatures(rc, styledFeatureList);
            }

            //add graticule lines for projections
            if(proj != null && (yh - yl) > 45.0)
            {
                // Graticule lines are added only for projected maps whose native window is more
                // than 45 units tall, centred on the projection centre, using Graticule's own
                // style.
                Proj.P2 c = proj.getCenter();
                Graticule gr = new Graticule(proj, c.x, c.y, 15.0, 3.0, 0);
                JSDOGeometry[] grs = gr.get();
                Style sty = Graticule.getStyle();
                for(int i = 0; i < grs.length; i++)
                {
                    sf = getNewStyledFeatureInstance();
                    sf.setGeometry(grs[i]);
                    sf.setFeatureStyle(sty);
                    styledFeatureList.add(sf);
                }
            }

        }
        catch(Exception se)
        {
            throw se;
        }
        finally
        {
            //return to LIVE if any
            if(getTheme().getDecorator().getWorkspaceName() != null && isOracleDB)
            {
                // When a workspace was entered for an Oracle database, the connection is sent back
                // to LIVE whatever the outcome, because the caller closes the connection
                // afterwards.
                try {
                    Util.gotoWorkspace(conn, "LIVE");
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
            }

            long t4 = System.currentTimeMillis();
            try{if(rs != null) rs.close();} catch(Exception e){log.warning(e.getMessage());}
            try{if(stmt != null) stmt.close();}catch(Exception e){log.warning(e.getMessage());}

            // After an abort the partial result is discarded, so the caller receives an empty list
            // rather than a partial one.
            if (aborted)
                styledFeatureList.clear();

            log.info("[ " + def.name + " ] sql exec time: " + (t3 - t2) +
                     "ms, total time loading " + cnt + " features: " +(t4 - t0) + "ms.");

            // The query and its total time, from the start of this method, are recorded with the
            // number of features loaded.
            TopThemeQueries.add(t4-t0, getTheme().getName(), getTheme().getDataSourceName(),
                                _query, "features loaded = " + cnt);

        }

        return styledFeatureList;
    }

    /**
     * Load geometries that fall into the window (xi, yi, xf, yf), specified
     * in the master srid.
     */
    public List loadFeaturesInWindow(double xi, double yi, double xf, double yf,
        VisContext vc) throws Exception
    {
        // Stays null on every early exit (no connection, failed transform, out-of-range scale),
        // which prepareData turns into 0 features.
        List styledFeaturesList = null;

        SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
        SRS      srs = sc.get(def.getSrid());

        log.finest("Srid is " + def.getSrid());

        Connection conn=null;

        boolean isGeodetic = false;
        // Without an SRS the window is treated as non-geodetic; a warning is logged only for a
        // positive srid.
        if (srs != null)
        {
            isGeodetic = srs.isGeodetic();
        }
        else
        {
            if (def.getSrid() > 0)
                log.warning("cannot locate an SRS object for srid: " + def.getSrid());
        }

        double xl=xi, yl=yi;
        double xh=xf, yh=yf;

        boolean csTransform = false;

        // The connection is obtained before the try block, so the finally block below closes it on
        // every later exit.
        if ((conn=getDBConnection(vc))==null)
            return null;

        try {
            //first determine if the db is Oracle type.
            boolean isOracleDB = true;
            // Any product name without "ORACLE", compared in upper case, switches off the
            // Oracle-specific workspace, transform and geometry-reading paths.
            if(conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE")<0)
                isOracleDB = false;

            double[] qmbr = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            double[] qmbr2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            double[] inmbr = {xl, yl, xh, yh};

            double[] inmbrValid = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
            double[] inmbrValid2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

            // The request window may be split into two valid windows; the return value tells
            // whether the second one is used. Both are stored as request MBRs, and only the first
            // is used for the query.
            boolean hasQueryWin2 = SRS.splitQueryMBR(inmbr, inmbrValid, inmbrValid2, vc.getMasterSRID());
            // Wrap-around is switched off on the context when the master srid does not support it,
            // so later stages see the corrected setting.
            if(vc.getWrapAround() && !SRS.isWrapAroundSupported(vc.getMasterSRID()))
                vc.setWrapAround(false);

            //inmbrValid, inmbrValid2 contain the adjusted requested MBRs, which are valid for
            //both master and detail tables.
            log.finest("Original query box is ajusted to: (" + inmbrValid[0] + "," +
                inmbrValid[1] + " " + inmbrValid[2] + "," + inmbrValid[3] + ")");
            setRequestMBR(inmbrValid);
            if(hasQueryWin2)
            {
                setRequestMBR2(inmbrValid2);
                log.finest("Query box2 is st to: (" + inmbrValid2[0] + "," +
                    inmbrValid2[1] + " " + inmbrValid2[2] + "," + inmbrValid2[3] + ")");
            }

            // Transformation of the query window in the database is used only for Oracle data
            // sources whose positive srid differs from the master's; otherwise the valid windows
            // are copied unchanged.
            if(vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() !=vc.getMasterSRID() && isOracleDB) //Oracle specific
            {

                //transform inbmr to qmbr having theme's native srid
                if(!transformQueryMBRFromMasterToNative(inmbrValid, inmbrValid2, qmbr, qmbr2, conn, vc))
                    return styledFeaturesList;
                // Marks that the query returns data transformed to the master srid; readCurrentRow
                // then adds the master srid to each feature's cache key.
                csTransform = true;
            }
            else
            {
                //inmbrValid is the one after reforming
                //inmbr is the one from vc.
                for(int k=0; k<4; k++) {qmbr[k] = inmbrValid[k]; qmbr2[k]=inmbrValid2[k];}
            }

            // When the mid-tier transform library supports the srid pair, a CSTransformP3 from the
            // theme srid to the master srid is registered to run in postPreparation.
            if(vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                def.getSrid() != vc.getMasterSRID() &&
                MapCSBean.supported(def.getSrid(), vc.getMasterSRID()))
            {
                //add a PPP for CSTransform
                HashMap<String, String> params = new HashMap<String, String>(7);
                params.put("from_srid", ""+def.getSrid());
                params.put("to_srid", "" + vc.getMasterSRID());
                CSTransformP3 csTransformP3 = new CSTransformP3(params);
                //remove all P3s added for previous data preparation
                removeAllP3s();
                // The earlier processors are cleared before this one is added, so repeated
                // preparations do not stack transforms.
                addP3(csTransformP3);
                log.finest("Added a PPP for mid-tier CS transform: " + def.getSrid() +
                           " to " + vc.getMasterSRID() + ".");
            }
    
            // Labels are switched back on before the scale check, which may hide them again for
            // this request.
            getTheme().setShowLabels(true);
            double masterScale = vc.getCurrentScale();
            // An infinite current scale skips the scale check, so every scale passes.
            if(masterScale != Double.POSITIVE_INFINITY && masterScale != Double.NEGATIVE_INFINITY)
            {
                if(!checkThemeScale(xi, yi, xf, yf, qmbr, qmbr2, conn, vc))
                    return styledFeaturesList;
            }

            //for geodetic windows between 1.8 and 120 degrees wide, round the left edge down
            boolean workaround = isGeodetic && (xh - xl) >= 1.8 && (xh - xl) < 120.0;
            if(workaround)
            {
                xl = Math.floor(xl);
                log.finest("ptvpxfmfxed: xl=" + xl);
            }

            // The workspace is entered only for Oracle databases; loadFeaturesInAdjustedMBR
            // returns to LIVE in its finally block.
            if(getTheme().getDecorator().getWorkspaceName() != null && isOracleDB)
                gotoWorkspace(conn);

            //pass qmbr information to populate vector
            styledFeaturesList = loadFeaturesInAdjustedMBR(qmbr, xi, yi, xf, yf,
                                     isGeodetic, conn, vc, isOracleDB, csTransform);
        }
        catch(Exception e)
        {
           // Failures are logged and passed on, so prepareData reports them as a DataException.
           log.warning(e.getMessage());
           throw e;
        }
        finally
        {
            // The connection goes back through DSUtil on every exit after it was obtained; a
            // failure while closing is only logged.
            try {
                if (conn != null)
                    DSUtil.closeDBConnection(conn, def.getDataSourceName());
            } catch (Exception e) {
                log.warning(e.getMessage());
            }
        }
        return styledFeaturesList;
    }

    /**
     * Moves the connection to the decorator's workspace. A workspace date takes priority over a
     * saved point, and with neither set the workspace's current state is used.
     */
    void gotoWorkspace(Connection conn) throws DataException
    {
        try
        {
            if (getTheme().getDecorator().getWorkspaceName() != null)
            {
                if(getTheme().getDecorator().getWorkspaceDate() != null)
                {
                    Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(),
                        getTheme().getDecorator().getWorkspaceDate(),
                        getTheme().getDecorator().getWorkspaceDateFormat(),
                        getTheme().getDecorator().getWorkspaceDateNlsParam(),
                        getTheme().getDecorator().isWorkspaceDateTsWtz());
                }
                else if(getTheme().getDecorator().getWorkspaceSavedPoint() != null)
                {
                    Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator().getWorkspaceName(),
                        getTheme().getDecorator().getWorkspaceSavedPoint());
                }
                else
                {
                    Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
                }
            }
        }
        catch(Exception e)
        {
            // The message names the workspace and whichever date or saved point was requested; the
            // cause is logged but not attached to the thrown DataException.
            String err = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();
            if(getTheme().getDecorator().getWorkspaceDate() != null)
                err += ", Date " + getTheme().getDecorator().getWorkspaceDate();
            else if(getTheme().getDecorator().getWorkspaceSavedPoint() != null)
                err += ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
            log.log(Level.SEVERE, err, e);
            throw new DataException(err);
        }
    }

    @Override
    public void destroy()
    {
        // Releases the prepared features; afterwards the proxy methods behave as before any
        // preparation.
        if(features != null)
            features.destroy();
        features = null;

    }

    @Override
    public void abort()
    {
        // Sets the flag polled by the load loop, then cancels the running statement so that a
        // blocked executeQuery or fetch returns early.
        aborted = true;
        try {
            // A cancelled Oracle query typically fails with ORA-01013, which prepareData reports
            // as a user abort.
            if(stmt != null)
                stmt.cancel();
        } catch (Exception e) {
            log.warning(e.getMessage());
        }
    }

    /**
     * @param op a spatial operator
     * @returns a list of StyledFeatures
     */
    public List fetchFeatures(SpatialOp op, VisContext vc, boolean highlight)
        throws Exception
    {
        // Runs the theme query without a window limit or feature cap and returns all rows as
        // styled features, optionally in the highlight style; it returns null when no connection
        // can be had.
        long t0 = System.currentTimeMillis();
        List styledFeaturesVec = new ArrayList();
        StyledFeatureI sf=null;

        Connection conn=null;
        // Unlike getDBConnection, connection failures here are logged directly and give null
        // instead of going through the context.
        try{conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);}
        catch(Exception ex)
        {
            log.log(Level.SEVERE, "Cannot obtain connection for data source: " + def.getDataSourceName(), ex);
            return null;
        }
        if(conn == null)
        {
            log.severe("Cannot obtain connection for data source: " + def.getDataSourceName() + ". Max connection limit reached?");
            return null;
        }

        // Database detection and the workspace switch happen before the main try block, so a
        // failure here closes the connection itself before rethrowing.
        boolean isOracleDB = true;
        try
        {
            if(conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE")<0)
                isOracleDB = false;

            if(getTheme().getDecorator().getWorkspaceName() != null && isOracleDB)
                gotoWorkspace(conn);
        }
        catch(Exception e)
        {
            DSUtil.closeDBConnection(conn, def.getDataSourceName());
            throw e;
        }

        stmt = null;
        ResultSet rs = null;
        int cnt = 0;
        long t1 = 0, t2 = 0, t3 = 0;
        try
        {
            t1 = System.currentTimeMillis();
            // Same rule as in loadFeaturesInWindow: the query returns master-srid data only for
            // Oracle sources whose positive srid differs from the master's.
            boolean csTransform = isOracleDB && vc.getMasterSRID() > 0 && def.getSrid() > 0 &&
                    def.getSrid() != vc.getMasterSRID();

            //let the implementing class determine the suitable query
            String themequery = def.getQueryHelper().buildQueryString(false, vc, isOracleDB);
            log.finest("Theme SpatialOp query [ " + def.name + " ]: " + themequery);

            stmt = def.getQueryHelper().prepare(conn, themequery, bindingParameters, vc);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t2 = System.currentTimeMillis();
            rs  = stmt.executeQuery();
            t3 = System.currentTimeMillis();
            if(rs == null)
                return null;

            ResultSetMetaData rsmeta = rs.getMetaData();
            mDataExtent = null;
            Proj     proj = vc.getProjection();

            //load resource bundle if specified
            ResourceBundle resourceBundle=null;
            if(resourceClass != null && vc.getUserLanguage() != null)
                resourceBundle = I18nUtil.getRB(resourceClass, vc.getUserLanguage());
            Hashtable rrulehash = buildRenderingRuleHash();
            while(rs.next())
            {
                sf = readCurrentRow(rs, rsmeta, vc, isOracleDB, csTransform, rrulehash, resourceBundle);
                if(sf == null) continue;

                JSDOGeometry geom = sf.getGeometry();

                if(geom == null) continue;
                // Geometries are shifted into the context's query window, which may be null for
                // null geometries, and are then projected the same way as in the window load.
                geom = vc.getSrs().shift(geom, vc.getQueryWindow());
                if(geom == null) continue;
                if(proj != null)
                {
                    Proj.P2 p = proj.getOpposite();
                    if(geom.pointInPolygon(p.x, p.y))
                        continue;
                    geom = SRS.proj(geom, proj, 0);
                    if (geom == null)
                        continue;
                }

                double[] mbr = geom.getMBR();
                extendMbr(mbr);
                sf.setGeometry(geom);
                // With highlight on, every returned feature gets the definition's highlight style,
                // or the built-in highlight style when none is defined.
                if(highlight)
                {
                    String hiliSty = def.getHighlightStyleName();
                    if(hiliSty == null)
                    {
                        hiliSty = BuiltinStyles.highlightColorStyleName;
                    }
                    sf.setFeatureStyleName(hiliSty);
                }

                cnt ++;

                styledFeaturesVec.add(sf);  //append all features

                if (cnt % YIELD_COUNT == 0)
                {
                    Thread.currentThread();
                    Thread.yield();
                }

            } //while(rs.next)


            // The finally block below still runs after this return, closing the result set, the
            // statement and the connection.
            return styledFeaturesVec;
        }
        catch(Exception se)
        {
            throw se;
        }
        finally
        {
            // Whenever a workspace name is set, the connection is returned to LIVE before it is
            // closed.
            if(getTheme().getDecorator().getWorkspaceName() != null)
            {
                try {
                    Util.gotoWorkspace(conn, "LIVE");
                } catch (Exception e) {
                    log.warning(e.getMessage());
                }
            }
            long t4 = System.currentTimeMillis();
            try{if(rs != null) rs.close();} catch(Exception e){log.warning(e.getMessage());}
            try{if(stmt != null) stmt.close();}catch(Exception e){log.warning(e.getMessage());}
            try{
                if(conn != null)
                    DSUtil.closeDBConnection(conn, def.getDataSourceName());
            }catch(Exception e){log.warning(e.getMessage());}

            log.info("[ " + def.name + " ] SpatialOp sql exec time: " +
                    (t3 - t2) + "ms, total time loading " + cnt + " features: " +
                    (t4 - t0) + "ms.");
        }
    }

    protected JSDOGeometry loadGeom(ResultSet rs, boolean unpickler,
                                    boolean isOracleDB, int nextColumnToRead)
        throws Exception
    {
        // Oracle sources are read through JDBCUtil.loadGeometry with the unpickle option; other
        // databases use the Java DB reader, which ignores that option.
        if(isOracleDB)
            return JDBCUtil.loadGeometry(rs, nextColumnToRead, unpickler);
        else
            return JDBCUtil.loadGeometryFromJavaDB(rs, nextColumnToRead);
    }

    protected JSDOGeometry loadGeom(ResultSet rs, String cacheKey,
                                    boolean unpickler, boolean isOracleDB,
                                    int nextColumnToRead)
        throws Exception
    {
        // This overload ignores the cache key and reads the geometry directly; subclasses can
        // override it to use the key.
        return loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
    }
    /**
     * Read all the objects of the specified theme and construct the R-tree
     * index.
     */
    private void _loadAllFeatures(Connection conn, String query) throws Exception
    {
        // Loads every row of the given query with no context, projection or window, and builds the
        // definition's R-tree from the result.
        log.finest("[" + def.name + " loadAll Query] " + query);
        // The statement here is a local variable that shadows the field, so abort() cannot cancel
        // this query.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int cnt = 0;
        long t1 = 0, t2 = 0, t3 = 0;
        List styledFeaturesVec = new ArrayList(1024);

        try {
            t1 = System.currentTimeMillis();
            // A null context is passed to both prepare and readCurrentRow, so no master-srid cache
            // keys or translated labels are produced here.
            stmt = def.getQueryHelper().prepare(conn, query, bindingParameters, null);
            stmt.setFetchSize(owner.getFetchSize());
            log.finer("Fetch size: " + stmt.getFetchSize());
            t2 = System.currentTimeMillis();
            rs  = stmt.executeQuery();
            ResultSetMetaData rsmeta = rs.getMetaData();
            t3 = System.currentTimeMillis();
            Hashtable rrulehash = buildRenderingRuleHash();
            boolean isOracleDB = true;
            if(conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE")<0)
                isOracleDB = false;

            while(rs.next())
            {
                StyledFeatureI sf = readCurrentRow(rs, rsmeta, null, isOracleDB, false, rrulehash, null);
                JSDOGeometry geom = sf.getGeometry();
                if(geom==null) continue;
                sf.getID();
                styledFeaturesVec.add(sf);
                cnt ++;

                if (cnt % YIELD_COUNT == 0)
                {
                    Thread.currentThread();
                    Thread.yield();
                }

            }
        } catch(SQLException se) {
            throw se;
        } finally {
            long t4 = System.currentTimeMillis();
            try{if(rs != null) rs.close();} catch(Exception e){log.warning(e.getMessage());}
            try{if(stmt != null) stmt.close();}catch(Exception e){log.warning(e.getMessage());}
            log.info("[ " + def.name + ".loadAll ] sql exec time: " +
                     (t3 - t2) + "ms, total time loading " + cnt + " features: " +
                     (t4 - t1) + "ms.");

           TopThemeQueries.add(t4-t1, getTheme().getName() + "#loadAll",
                        getTheme().getDataSourceName(), query, "features loaded = " + cnt);
        }

        // The R-tree is rebuilt only when at least one feature was loaded; an empty result leaves
        // the existing index as it is.
        if(styledFeaturesVec.size() > 0)
            def.buildRTree(styledFeaturesVec);
    }

    private StyledFeatureI readCurrentRow(ResultSet rs, ResultSetMetaData rsmeta,
        VisContext vc,
        boolean isOracleDB, boolean csTransform,
        Hashtable rrulehash,
        ResourceBundle resourceBundle) throws Exception
    {


        // Decorator settings are read once per row and applied to every feature built here.
        boolean unpickler = owner.getDecorator().isFastUnpickle();
        boolean simpleShapes = owner.getDecorator().isSimplifiedShapes();
        boolean allowNakedPoints = owner.getDecorator().allowNakedPoints;
        int numKeyCols = def.getNumKeyColumns();
        int colCnt = rsmeta.getColumnCount();

        StyledFeatureI sf = getNewStyledFeatureInstance();
        sf.setShapeSimplified(simpleShapes);
        int nextCol = 1;
        // The row layout is fixed. With 2 key columns: keys in 1 and 2, geometry in 3, style name
        // in 4, label in 5, label style in 6, a label flag in 7, a rule alias in 8, and attributes
        // from 9 on.
        String key = rs.getString(nextCol);
        JSDOGeometry geom = null;
        // Multiple key columns are joined with ThemeUtils.KEY_VALUE_DELIMITER into one ID, for
        // example "A", delimiter, "B" for keys A and B.
        for(int i = 1; i < numKeyCols; i++)
        {
            nextCol ++;
            key += ThemeUtils.KEY_VALUE_DELIMITER + rs.getString(nextCol);
        }
        sf.setID(key);

        //load geometry rowid and key for cache key
        String cacheKey = key;
        // With a mid-tier transform the master srid is appended to the key, for example key "17"
        // with srid 4326 becomes "174326", so transformed and native geometries get different
        // keys.
        if(!csTransform || vc == null) //cache key must be combination of srid and sf.key
            cacheKey = key;
        else cacheKey = key + (""+vc.getMasterSRID()); //append srid

        //override rowid
        if(!isOracleDB)
            if(def.getKeyColumn().equalsIgnoreCase("rowid"))
                cacheKey = null;

        // A row whose geometry reads as null yields no feature; callers skip it.
        nextCol ++;
        geom = loadGeom(rs, cacheKey, unpickler, isOracleDB, nextCol);
        if (geom == null) return null;

        sf.setGeometry(geom);
        sf.setDataSource(def.getDataSourceName());
        sf.setThemeName(def.getName());

        //style name column
        nextCol ++;
        // The label and label style are read only when the flag column at numKeyCols+5 holds a
        // positive number; otherwise the feature has no label.
        sf.setFeatureStyleName(rs.getString(nextCol));
        if (rs.getFloat(numKeyCols+5) > 0)
        {
            nextCol ++;
            loadLabel(rs, sf, rsmeta, resourceBundle, nextCol);
        }
        // Sometimes a decorator doesn't render naked points
        sf.setAllowNakedPoints(allowNakedPoints);

        // remaining columns are attribute data
        if(colCnt > (numKeyCols + 6))
            loadAttributeData(rs, sf, colCnt, rsmeta, numKeyCols+6+1);

        if(rrulehash != null)
        {
            //the rule alias column holds a 5-character prefix followed by the rule index
            int ruleIndex = Integer.parseInt(rs.getString(numKeyCols+6).substring(5));
            // The rule index is the alias text after its first five characters, for example index
            // 2 gives the key "STYLENAME#2" in upper case, matching buildRenderingRuleHash; an
            // unmatched key leaves the feature without rules.
            sf.setRenderingRules((RenderingRule[])rrulehash.get(
                sf.getFeatureStyleName().toUpperCase()+"#"+ruleIndex));
        }

        return sf;
    }


    /**
     * load the attribute data
     *
     */
    public void loadAttributeData(ResultSet rs, StyledFeatureI sf, int totalCol, ResultSetMetaData meta, int nextCol)
            throws SQLException, IOException
    {
        // Reads every column from nextCol to totalCol inclusive as a named Field, then splits the
        // fields into identifiable and renderable attributes.
        Vector v = new Vector((totalCol - 6 - def.getNumKeyColumns()));
        for(int i = nextCol ; i < totalCol+1; i++)
        {
            Field field = null;
            String name = meta.getColumnName(i);
            int sqlType = meta.getColumnType(i);
            field = Util.getFieldFromResultSet(sqlType, rs, i);
            field.setName(name);
            v.add(field);
        }

        //IdentifiableColumns are a necessary but sub-set of what is being querired.
        Field[] iAttrs = def.getIdentifiableColumns();
        // Without identifiable columns in the definition, all attribute fields become renderable.
        if(iAttrs == null)
        {
            sf.setRenderableAttributes((Field[]) v.toArray(new Field[v.size()]));
        }
        else
        {
            //arrange keys in the order the definition holds...
            Field[] myIAttrs = new Field[iAttrs.length];
            // Result slots follow the definition's order; a definition column with no matching
            // result column leaves a null in its slot.
            for(int i = 0; i < iAttrs.length; i++)
            {
                Field iAttr = iAttrs[i];
                String name = iAttr.getName();
                for(int c = 0; c < v.size(); ++c)
                {
                    Field ca = (Field) v.get(c);
                    String tn = ca.getName();
                    // Names match ignoring case, or after removing spaces, '|' and apostrophes, so
                    // "Land Use" matches LANDUSE. A matched field takes the definition's display
                    // name and is removed from the renderable list, unless a styling rule uses
                    // that column.
                    if (name.equalsIgnoreCase(tn) ||
                        name.replaceAll("[ |']", "").equalsIgnoreCase(tn.replaceAll("[ |']", "")))
                    {
                        myIAttrs[i] = ca;
                        ca.setDisplayName(iAttr.getDisplayName());
                        //do not remove columns used in the style rules
                        if (!columnDefinedInStylingRules(iAttr.getName()))
                            v.remove(c);
                        break;
                    }
                }
            }

            // Renderable attributes are set only when some fields remain. For example, columns
            // NAME and POP with identifiable column Name give NAME as identifiable and POP as
            // renderable.
            sf.setIdentifiableAttributes(myIAttrs);

            //remaining columns are renderable attributes
            if(v.size() > 0)
                sf.setRenderableAttributes((Field[]) v.toArray(new Field[v.size()]));
        }
    }

    /**
     * Loads the label and the label style of a feature.
     */
    protected void loadLabel(ResultSet rs, StyledFeatureI sf, ResultSetMetaData meta,
                             ResourceBundle resourceBundle, int nextCol)
        throws SQLException
    {
        // The label is read from nextCol and the label style from the next column.
        String label = rs.getString(nextCol);

        // An empty label is stored as null, which also skips translation.
        if(label != null && label.length()==0) label = null;
        sf.setLabel(label);
        nextCol ++;
        sf.setLabelStyleName(rs.getString(nextCol));

        if(label != null && resourceBundle != null)
            sf.setTranslatedLabel(I18nUtil.getTranslation(label, resourceBundle));
    }


    /**
     * Initialize styledFeatureList with styledFeaturesVec.
     * @param styledFeaturesVec list of styled features.
     */
    public int setStyledFeatures(List styledFeaturesVec)
    {
        // A null list gives a producer with no features and a return value of 0.
        features = new LocalThemeDataProducer(owner);
        features.setStyledFeatures(styledFeaturesVec);
        return styledFeaturesVec != null?styledFeaturesVec.size():0;
    }

    protected boolean columnDefinedInStylingRules(String col)
    {
        // Column names are compared ignoring case against every styling rule's attribute columns;
        // a definition with no rules uses none.
        StylingRule[] rules = def.getStylingRules();
        if (rules == null)
            return false;

        for(int i = 0; i < rules.length; ++i)
        {
            String[] columns = rules[i].getAttributeColumnsAsArray();
            if (columns != null)
            {
                for (int j = 0; j < columns.length; ++j)
                {
                    if (col.equalsIgnoreCase(columns[j]))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * set the binding parameters for data load
     * @params bindingParams Object[] binding parameters.
     */
    public void setBindingParameters(Object[] bindingParams)
    {
        bindingParameters = bindingParams;
    }

    /**
     * returns the binding parameters for data query
     * @return Object[]  binding parameters.
     */
    public Object[] getBindingParameters()
    {
        return bindingParameters;
    }

    /**
     * get a instance of StyledFeatureI
     */
    @Override
    public StyledFeatureI getNewStyledFeatureInstance()
    {
        // The type depends on the heat-map flag that prepareData sets from the definition and
        // context, so instances made before the first preparation follow the flag's earlier value.
        if (def.isHeatMapTheme)
            return new HMPointFeature();
        else return new StyledFeature();
    }

    private void extendMbr(double[] mbr)
    {
        // The first MBR starts a zero-size box at its minimum corner and then adds its maximum
        // corner. For example, [1,2,5,7] gives a box at (1,2) of width 4 and height 5.
        if(mDataExtent == null)
        {
            mDataExtent = new Rectangle2D.Double(mbr[0], mbr[1], 0.0, 0.0);
        }
        else
            mDataExtent.add(mbr[0], mbr[1]);
        // Four-value MBRs add corners (0,1) and (2,3); MBRs of any other length add corners (0,1)
        // and (3,4).
        if(mbr.length == 4)
            mDataExtent.add(mbr[2], mbr[3]);
        else
            mDataExtent.add(mbr[3], mbr[4]);
    }

    /**
     * build the hashtable of rendering rules for easy lookup in attribute querying
     */
    private Hashtable buildRenderingRuleHash()
    {
        // Returns null when no rule pairs a style with rendering rules, which makes readCurrentRow
        // skip reading the rule-alias column.
        if(def.getStylingRules() == null) return null;
        StylingRule[] srules = def.getStylingRules();
        if(srules.length == 0) return null;
        Hashtable rhash = new Hashtable();
        for(int i = 0; i < srules.length; i++)
        {
            String style = srules[i].getFeatureStyleName();
            RenderingRule[] rrule = srules[i].getRenderingRules();
            // Keys combine the upper-case style name and the rule's position in the definition, so
            // two rules with the same style stay separate.
            if(style != null && rrule != null)
                rhash.put(style.toUpperCase()+"#"+i, rrule);
        }
        if(rhash.size() == 0) return null;
        return rhash;
    }

    //hook for subclasses to add new features to the list
    protected void loadNewFeatures(List featVector)
    {}

    //hook for subclasses to add edited features within the given MBR to the list
    protected void loadEditFeatures(Rectangle2D mbr, List featVector)
    {}

    public void addP3(PPPInterface p3)
    {
        // The list is created on first use.
        if(p3List == null)
            p3List = new ArrayList<PPPInterface>(5);
        p3List.add(p3);
    }

    public List<PPPInterface> getP3List()
    {
        return p3List;
    }

    public void removeP3(PPPInterface p3)
    {
        if(p3List != null)
        {
           // Items are compared by identity, and the index steps back after each removal, so every
           // copy of the processor is removed.
           for(int i = 0; i < p3List.size(); i++)
           {
               PPPInterface pi = p3List.get(i);
               if(pi == p3)
                   p3List.remove(i--);
           }
           // An emptied list is set back to null, the same state as before any processor was
           // added.
           if(p3List.size() == 0)
               p3List = null;
        }
    }

    public void removeAllP3s()
    {
        // Clears the list before dropping the reference.
        if(p3List != null)
           p3List.clear();
        p3List = null;
    }

    /*
      override in edit user to erase from tbl
      */
    protected Vector getStyledFeatures(Rectangle2D qwindow)
    {
        // The in-memory search on the definition; fetchFromInMemoryCache calls this with its
        // possibly widened window, and subclasses may override it.
        return def.searchStyledFeatures(qwindow);
    }

    public void setRequestMBR(double[] mbr)
    {
        // The first four values are copied into the field, so later changes to the caller's array
        // do not affect the stored window.
        for(int k = 0; k < 4; k++) queryMBR[k] = mbr[k];
    }
    public void setRequestMBR2(double[] mbr2)
    {
        for(int k = 0; k < 4; k++) queryMBR2[k] = mbr2[k];
    }
    /**
     * The getters return the field arrays themselves, so a caller that writes into them changes
     * the stored window.
     */
    public double[] getRequestMBR() {return queryMBR;}

    public double[] getRequestMBR2() {return queryMBR2;}
}
