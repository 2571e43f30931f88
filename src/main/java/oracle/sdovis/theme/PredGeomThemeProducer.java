/*
 * Loads the styled features of a predicate-geometry theme for one map request and keeps them in a
 * LocalThemeDataProducer that answers the later size, index, MBR and selection calls. prepareData
 * chooses between a database query over the request window and a search of an in-memory R-tree
 * built once from all rows by pinAll. The database path runs through loadFeaturesInWindow, which
 * may split the window in two, converts it to the theme's SRID and checks scale limits, and then
 * through loadFeaturesInAdjustedMBR, which runs the query and turns rows into features via
 * readCurrentRow. Rotation, SRS shift and projection are applied to every kept geometry on both
 * paths, and any post-processors in p3List run afterwards in postPreparation.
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
import oracle.sdovis.CacheMgr2;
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
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ppp.CSTransformP3;
import oracle.sdovis.ppp.PPPInterface;
import oracle.sdovis.query.SDOBoxFilter;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.I18nUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

public class PredGeomThemeProducer implements ThemeDataProducer
{
  /**
   * Shared by all instances; used only for diagnostics and timing messages.
   */
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  /**
   * Theme being served; supplies the decorator settings (fetch size, workspace, feature limits,
   * unpickling) read on every query.
   */
  protected Theme owner;
  /**
   * Cast once from owner's definition; holds the query helper, caching mode, cache group names and
   * the R-tree used by the in-memory path.
   */
  protected PredGeomThemeDefinition def;
  /**
   * Null until prepareData or setStyledFeatures runs, so every accessor below checks it and
   * returns null or 0 before the first load.
   */
  LocalThemeDataProducer features;
  /**
   * Running union of the MBRs of loaded geometries; reset to null at the start of each query and
   * grown by extendMbr.
   */
  java.awt.geom.Rectangle2D mDataExtent;
  /**
   * Bind values handed to the query helper's prepare call on every query, including the full load
   * in _loadAllFeatures.
   */
  private Object[] bindingParameters = null;
  /**
   * Set by loadFeaturesInAdjustedMBR and fetchFeatures, so abort can cancel a statement that is
   * running there.
   */
  private PreparedStatement stmt = null;
  /**
   * Cleared at the start of prepareData and set by abort; the row loop in
   * loadFeaturesInAdjustedMBR checks it before each row and empties its result when it is set.
   */
  private volatile boolean aborted = false;
  /**
   * Request window in master coordinates after SRS.splitQueryMBR; all four values stay NaN until
   * setRequestMBR copies one in.
   */
  private double[] queryMBR = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
  /**
   * Second part of a split request window; stays NaN when the window was not split.
   */
  private double[] queryMBR2 = new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
  /**
   * Cap on features per request, read from the decorator; zero or a negative value means no cap,
   * as every loop tests "<= 0" first.
   */
  private long maxFeaturesToBePrepared = -1L;
  /**
   * Counts rows kept across both calls of loadFeaturesInAdjustedMBR for a split window, so the cap
   * covers the two parts together.
   */
  private long loadedFeaturesInAdjustedMBR = 0L;

  /**
   * Instances are only built through the public constructor, which always sets owner and def.
   */
  private PredGeomThemeProducer()
  {
  } 

  /**
   * Name of the resource bundle class used to translate labels; when null, no translation is
   * attempted.
   */
  private String resourceClass = null;
  /**
   * Post-processors run by postPreparation; kept null rather than empty when there are none, and
   * getOrCreateCacheGroup reads a non-empty list as a mid-tier transform.
   */
  private List<PPPInterface> p3List = null;
  private static final int YIELD_COUNT = 1000;

  /**
   * Creates the query helper on the shared definition the first time any producer is built for it,
   * so later producers reuse the same helper.
   */
  public PredGeomThemeProducer(Theme t, Object[] bindingVariables)
  {
    this.owner = t;
    this.def = ((PredGeomThemeDefinition)t.getDefinition());
    PredGeomThemeQueryHelper queryHelper = this.def.getQueryHelper();
    if (queryHelper == null) {
      queryHelper = new PredGeomThemeQueryHelper(this.def);
      this.def.setQueryHelper(queryHelper);
    }
    this.bindingParameters = bindingVariables;
    this.resourceClass = this.def.getResourceClassName();
  }

  public Theme getTheme()
  {
    return this.owner;
  }

  /**
   * Returns 0 before any features have been prepared.
   */
  public int size()
  {
    int n = 0;
    if (this.features != null) {
      n = this.features.size();
    }
    return n;
  }

  /**
   * Replaces any previously prepared features with a new local producer over the given array.
   */
  public void setStyledFeatures(StyledFeatureI[] sfs)
  {
    this.features = new LocalThemeDataProducer(getTheme());
    this.features.setStyledFeatures(sfs);
  }

  /**
   * Returns the number of features prepared; it throws DataException when the query fails, and the
   * message says the user aborted when the failure has no message or mentions ORA-01013.
   */
  public int prepareData(java.awt.geom.Rectangle2D queryWin, VisContext vc)
    throws DataException
  {
    // Reset here so an abort from an earlier request does not stop this one.
    this.aborted = false;
    double xl = 0.0D; double yl = 0.0D; double xh = 0.0D; double yh = 0.0D;
    // A special window stands for the full extent and is turned into infinite bounds for the
    // query.
    boolean fullextent = MapMaker.isSpecial(queryWin);
    if (fullextent) {
      xl = Double.NEGATIVE_INFINITY; yl = Double.NEGATIVE_INFINITY;
      xh = Double.POSITIVE_INFINITY; yh = Double.POSITIVE_INFINITY;
    } else {
      xl = queryWin.getMinX();
      yl = queryWin.getMinY();
      xh = queryWin.getMaxX();
      yh = queryWin.getMaxY();
    }
    List styledFeaturesVec = null;
    // Heat-map mode is decided per request, because getNewStyledFeatureInstance reads this flag to
    // choose the feature class.
    this.def.isHeatMapTheme = ThemeUtils.isHeatMapTheme(this.def, vc);
    // The database is queried whenever the theme's SRID differs from a nonzero master SRID or the
    // theme is not in caching mode 2; only mode 2 with matching SRIDs uses the pinned in-memory
    // tree.
    if (((this.def.getSrid() != vc.getMasterSRID()) && (vc.getMasterSRID() != 0)) || (this.def.getCachingMode() != 2))
    {
      try
      {
        styledFeaturesVec = loadFeaturesInWindow(xl, yl, xh, yh, vc);
      } catch (Exception e) {
        String emsg = e.getMessage();
        // A null message is also reported as a user abort.
        if ((emsg == null) || (emsg.indexOf("ORA-01013") >= 0)) {
          throw new DataException("Aborted by user.", e);
        }
        log.log(Level.SEVERE, 
          "*** Exception while querying theme: " + 
          this.def.getName(), e);
        throw new DataException("Exception while querying theme: " + 
          this.def.getName(), e);
      }
    } else {
      // If pinning fails, the mode drops to 1 and the call repeats; the repeat always takes the
      // database branch because the mode is no longer 2, so the recursion ends after one step.
      if (!pinAllFeatures()) {
        this.def.setCachingMode(1);
        
        return prepareData(queryWin, vc);
      }
      
      styledFeaturesVec = fetchFromInMemoryCache(queryWin, vc);
    }
    return setStyledFeatures(styledFeaturesVec);
  }

  /**
   * Searches the pinned R-tree and returns new feature objects whose geometries have been rotated,
   * shifted and projected for this request. The cached features are copied field by field rather
   * than changed, so the per-request geometry changes never alter the shared tree. It returns an
   * empty vector when the scale is out of range or the SRS is missing.
   */
  Vector fetchFromInMemoryCache(java.awt.geom.Rectangle2D queryWin, VisContext vc) throws DataException
  {
    boolean applyRotation = false;
    java.awt.geom.Rectangle2D qwindow = queryWin;
    double xl = queryWin.getMinX();
    double xh = queryWin.getMaxX();
    double yl = queryWin.getMinY();
    double yh = queryWin.getMaxY();

    log.finest("Search window: " + xl + "," + yl + "," + xh + "," + yh);

    Vector styledFeaturesVec = new Vector(128, 128);

    double masterScale = vc.getCurrentScale();

    // Labels are switched back on for every request; the label scale check below may switch them
    // off again.
    getTheme().setShowLabels(true); int i;
    // Scale limits are only checked for a finite master scale; an infinite scale, as used for full
    // extent, skips them and rotation.
    if ((masterScale != Double.POSITIVE_INFINITY) && (masterScale != Double.NEGATIVE_INFINITY)) {
      double scale = masterScale;
      // For ratio scales the master scale is converted by the theme's SRS at the window centre,
      // for example a master scale computed for the window centre gives the ratio value compared
      // with the theme's limits.
      if ("RATIO".equals(getTheme().getScaleType())) {
        SRSCache sc = DSManager.getSRSCache(this.def.getDataSourceName());
        SRS srs = sc.get(this.def.getSrid());
        if (srs == null) {
          vc.processDataError(null, log, 
            RSBundle.getMsg("MAPVIEWER-01025"));
          return styledFeaturesVec;
        }
        if (queryWin != null)
        {
          scale = srs.getRatioScale(masterScale, new Point2D.Double(
            queryWin.getCenterX(), queryWin.getCenterY()));
        } else {
          scale = srs.getRatioScale(masterScale, null);
        }log.finer("Ratio scale to compare: " + 
          scale);
      }
      if (!getTheme().withinRenderScaleLimits(scale)) {
        log.finer("Scale definition for theme " + 
          getTheme().getName() + " is out of range.");
        return styledFeaturesVec;
      }
      if (!getTheme().withinLabelScaleLimits(scale)) {
        log.finer("Label Scale definition for theme " + 
          getTheme().getName() + 
          " is out of range. Labels will not be rendered.");
        getTheme().setShowLabels(false);
      }

      // A rotated map needs features outside the unrotated window, so the search box becomes the
      // union of the original box and the box of its rotated corners.
      if (vc.getRotation() != 0.0D) {
        double[] rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
        if (rmbr != null) {
          xl = Math.min(rmbr[0], xl);
          yl = Math.min(rmbr[1], yl);
          xh = Math.max(rmbr[2], xh);
          yh = Math.max(rmbr[3], yh);
          log.finest("Rotation angle: " + vc.getRotation());
          log.finest("Search window for rotation: " + xl + "," + yl + "," + xh + "," + yh);
          applyRotation = true;
          qwindow = new java.awt.geom.Rectangle2D.Double(xl, yl, xh - xl, yh - yl);
        } else {
          log.info("Rotated MBR is null. Rotation ignored.");
        }
      }
    }
    ResourceBundle resourceBundle = null;
    if ((this.resourceClass != null) && (vc.getUserLanguage() != null)) {
      resourceBundle = I18nUtil.getRB(this.resourceClass, vc.getUserLanguage());
    }
    // Read here because this path does not pass through loadFeaturesInWindow, which would
    // otherwise set it.
    this.maxFeaturesToBePrepared = getTheme().getDecorator().getMaxFeaturesToBePrepared();
    log.finest("Max features to be prepared: " + this.maxFeaturesToBePrepared);
    Vector FeaturesVec = getStyledFeatures(qwindow);
    if (FeaturesVec != null) {
      // Tile requests shift geometries against their own window; other requests use the context's
      // whole query window.
      java.awt.geom.Rectangle2D qwin = vc.isTileRequest() ? queryWin : vc.getQueryWindow();
      Proj proj = vc.getProjection();
      // With a cap of 100, the loop stops once 100 features are kept, even if more remain in the
      // search result.
      for (i = 0; (i < FeaturesVec.size()) && ((this.maxFeaturesToBePrepared <= 0L) || (styledFeaturesVec.size() < this.maxFeaturesToBePrepared)); i++) {
        StyledFeatureI sf = (StyledFeatureI)FeaturesVec.get(i);
        JSDOGeometry geom = sf.getGeometry();

        // Rotation is about the centre of the enlarged search box; features that cannot be rotated
        // or recast are dropped.
        if (applyRotation) {
          JGeometry geomRot = 
            Util.rotateGeometry(geom, (xl + xh) / 2.0D, 
            (yl + yh) / 2.0D, vc.getRotation());
          if (geomRot == null) {
            continue;
          }
          geom = JSDOGeometry.recast(geomRot);
          if (geom == null) {
            continue;
          }
        }

        // Only geometries already in the map's SRID are shifted; a null result means the feature
        // is dropped.
        if (geom.getSRID() == vc.getSrs().getSRID()) {
          geom = vc.getSrs().shift(geom, qwin);
          if (geom == null)
          {
            continue;
          }
        }

        // A feature that contains the projection's opposite point is skipped, and one that cannot
        // be projected is dropped.
        if (proj != null) {
          Proj.P2 p = proj.getOpposite();
          if (geom.pointInPolygon(p.x, p.y)) {
            continue;
          }
          geom = SRS.proj(geom, proj, 0);
          if (geom == null)
          {
            continue;
          }
        }

        StyledFeatureI sfnew = getNewStyledFeatureInstance();
        sfnew.setShapeSimplified(sf.isShapeSimplified());
        sfnew.setID(sf.getID());
        sfnew.setFeatureStyleName(sf.getFeatureStyleName());
        sfnew.setDataSource(sf.getDataSource());
        sfnew.setThemeName(this.def.getName());
        String label = sf.getLabel();
        sfnew.setLabel(sf.getLabel());
        // The translated label is taken from the user's bundle only when both a label and a bundle
        // exist.
        if ((label != null) && (resourceBundle != null)) {
          sfnew.setTranslatedLabel(I18nUtil.getTranslation(label, resourceBundle));
        }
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
   * Each registered post-processor receives the owner theme and this request's context, in the
   * order they were added.
   */
  public void postPreparation(VisContext vc)
  {
    if (this.p3List != null)
      for (int i = 0; i < this.p3List.size(); i++) {
        PPPInterface ppp = this.p3List.get(i);
        ppp.process(this.owner, vc, null);
      }
  }

  public StyledFeatureI getStyledFeature(int idx)
  {
    StyledFeatureI sf = null;
    if (this.features != null) {
      sf = this.features.getStyledFeature(idx);
    }
    return sf;
  }

  public double[] getDataMBR()
  {
    if (this.features == null) {
      return null;
    }
    return this.features.getDataMBR();
  }

  public StyledFeatureI[] getStyledFeatures()
  {
    if (this.features != null) {
      return this.features.getStyledFeatures();
    }
    return null;
  }

  public LocalTheme getSelectedFeaturesAsTheme(java.awt.geom.Rectangle2D window, String name)
  {
    if (this.features != null) {
      return this.features.getSelectedFeaturesAsTheme(window, name);
    }
    return null;
  }

  public StyledFeatureI[] getSelectedFeatures(java.awt.geom.Rectangle2D window)
  {
    if (this.features != null) {
      return this.features.getSelectedFeatures(window);
    }
    return null;
  }

  /**
   * Returns null instead of throwing when no connection is available or getting one fails; the
   * error goes through the context's processDataError, which may itself throw DataException.
   */
  public Connection getDBConnection(VisContext vc)
    throws DataException
  {
    Connection conn = null;
    try {
      conn = DSUtil.getDBConnection(this.def.getDataSourceName(), vc);
      if (conn != null) {
        return conn;
      }
      vc.processDataError(null, log, 
        "Cannot obtain connection for data source: " + 
        this.def.getDataSourceName() + 
        ". Max connection limit reached?");
    }
    catch (Exception ex) {
      vc.processDataError(ex, log, 
        "Exception when obtaining connection for data source: " + 
        this.def.getDataSourceName());
    }return null;
  }

  /**
   * Copies the master-SRID request window, converted to the theme's SRID through the database
   * connection, into qmbr and, when the window was split, into qmbr2. Returns false only when the
   * first window cannot be converted; a failure on the second only logs a warning and leaves qmbr2
   * as NaN.
   */
  private boolean transformQueryMBRFromMasterToNative(double[] inmbrValid, double[] inmbrValid2, double[] qmbr, double[] qmbr2, Connection conn, VisContext vc, boolean hasQueryWin2)
    throws DataException
  {
    double masterScale = vc.getCurrentScale();
    // Full extent means an infinite master scale together with a first coordinate that is NaN or
    // infinite; in that case nothing is converted and the call returns true with qmbr unchanged.
    boolean isFullExt = ((masterScale == Double.POSITIVE_INFINITY) || (masterScale == Double.NEGATIVE_INFINITY)) && ((Double.isNaN(inmbrValid[0])) || (inmbrValid[0] == Double.NEGATIVE_INFINITY) || (inmbrValid[0] == Double.POSITIVE_INFINITY));
    double[] outmbr;
    double[] outmbr2;
    if (!isFullExt) {
      outmbr = 
        Util.convertMBR(inmbrValid, vc.getMasterSRID(), 
        this.def.getSrid(), conn);
      if (outmbr != null) {
        for (int k = 0; k < 4; k++) {
          qmbr[k] = outmbr[k];
        }
        log.finest("Transformed query box:[" + qmbr[0] + "," + qmbr[1] + " " + qmbr[2] + "," + qmbr[3] + "]");
      }
      else
      {
        vc.processDataError(null, log, 
          RSBundle.getMsg("MAPVIEWER-01024"));
        return false;
      }

      outmbr2 = null;
      if (hasQueryWin2) {
        outmbr2 = Util.convertMBR(inmbrValid2, vc.getMasterSRID(), 
          this.def.getSrid(), conn);
        if (outmbr2 != null) {
          for (int k = 0; k < 4; k++) {
            qmbr2[k] = outmbr2[k];
          }
          log.finest("Transformed query box2:[" + qmbr2[0] + "," + qmbr2[1] + " " + qmbr2[2] + "," + qmbr2[3] + "]");
        }
        else
        {
          log.warning("Error in converting query MBR2");
        }
      }
    }
    return true;
  }

  /**
   * Builds in mbr one box covering both parts of a split window, keeping qmbr1's y range and
   * widening its x range by qmbr2's width on the side where qmbr2 lies. For qmbr1 =
   * [170,-10,180,10] and qmbr2 = [-180,-10,-170,10], 170 > -170 gives mbr = [170,-10,190,10]; with
   * the two swapped, -180 > 180 is false and mbr = [-190,-10,-170,10].
   */
  private void mergeReqMBRs(double[] qmbr1, double[] qmbr2, double[] mbr)
  {
    // x != x holds only for NaN, so a first window that was never set leaves mbr untouched.
    if ((qmbr1 == null) || (qmbr1[0] != qmbr1[0])) {
      log.finest("Error in qmbr1: request window not properly specified. ");
      return;
    }
    mbr[1] = qmbr1[1];
    mbr[3] = qmbr1[3];
    if ((qmbr2 != null) && (qmbr2[0] == qmbr2[0])) {
      if (qmbr1[0] > qmbr2[2]) {
        mbr[0] = qmbr1[0];
        mbr[2] = (qmbr1[2] + (qmbr2[2] - qmbr2[0]));
      } else {
        mbr[0] = (qmbr1[0] - (qmbr2[2] - qmbr2[0]));
        mbr[2] = qmbr1[2];
      }
    } else {
      mbr[0] = qmbr1[0];
      mbr[2] = qmbr1[2];
    }
  }

  /**
   * Returns false when the theme's render scale limits exclude the current scale or the needed SRS
   * is missing, and turns labels off when only the label limits exclude it. The master scale is
   * multiplied by the ratio of the native window height to the master window height, so a master
   * window 10 high that becomes 20 high in the theme's SRID turns a scale of 5000 into 10000.
   */
  private boolean checkThemeScale(double xi, double yi, double xf, double yf, double[] qmbr1, double[] qmbr2, Connection conn, VisContext vc, boolean hasQueryWin2)
    throws DataException
  {
    double xl;
    double xh;
    double yl;
    double yh;
    // A split window is measured as one merged box, so the height used for the factor covers the
    // whole request.
    if (hasQueryWin2) {
      double[] tmpmbr = new double[4];
      mergeReqMBRs(qmbr1, qmbr2, tmpmbr);
      xl = tmpmbr[0];
      yl = tmpmbr[1];
      xh = tmpmbr[2];
      yh = tmpmbr[3];
    } else {
      xl = qmbr1[0];
      xh = qmbr1[2];
      yl = qmbr1[1];
      yh = qmbr1[3];
    }
    SRSCache sc = DSManager.getSRSCache(this.def.getDataSourceName());
    SRS srs = sc.get(this.def.getSrid());
    double factor = Math.abs(yh - yl) / Math.abs(yf - yi);
    double masterScale = vc.getCurrentScale();
    log.finer("[Master scale] " + masterScale + 
      " [Theme scale factor] " + factor);
    double scale = masterScale * factor;
    if ("RATIO".equals(getTheme().getScaleType())) {
      double centerx;
      double centery;
      // When the SRIDs differ, the ratio is computed in the master SRS at the centre of the master
      // window and the height factor is dropped, because that SRS already measures the master
      // coordinates.
      if ((vc.getMasterSRID() > 0) && (this.def.getSrid() > 0) && (this.def.getSrid() != vc.getMasterSRID()))
      {
        srs = sc.get(vc.getMasterSRID());
        
        centerx = (xi + xf) / 2.0D;
        centery = (yi + yf) / 2.0D;
        factor = 1.0D;
      } else {
        centerx = (xl + xh) / 2.0D;
        centery = (yl + yh) / 2.0D;
      }
      // Tile and feature-info requests in a geodetic SRS use the origin as centre instead of the
      // window centre.
      if (((vc.isTileRequest()) || (vc.isGetFeatureInfoRequest())) && 
        (srs != null) && (srs.isGeodetic())) {
        centerx = 0.0D;
        centery = 0.0D;
      }
      if (srs == null) {
        vc.processDataError(null, log, 
          RSBundle.getMsg("MAPVIEWER-01025"));
        return false;
      }
      // The ratio scale is rounded to a whole number before it is compared with the limits.
      scale = 
        Math.round(srs.getRatioScale(masterScale * factor, new Point2D.Double(centerx, centery)));

      log.finer("Ratio scale to compare: " + scale);
    }
    if (!getTheme().withinRenderScaleLimits(scale)) {
      log.finer("Scale definition for theme " + 
        getTheme().getName() + " is out of range.");
      return false;
    }
    if (!getTheme().withinLabelScaleLimits(scale)) {
      log.finer("Label Scale definition for theme " + 
        getTheme().getName() + 
        " is out of range. Labels will not be rendered.");

      getTheme().setShowLabels(false);
    }
    return true;
  }

  /**
   * Runs one spatial query over qmbr and turns each row into a feature with its geometry rotated,
   * shifted and projected for the request. It stops at the end of the rows, on abort, or when the
   * shared count reaches maxFeaturesToBePrepared, and it returns null when the driver gives no
   * result set. The statement and result set are always closed, the list is emptied if the request
   * was aborted, and the elapsed time is recorded in TopThemeQueries.
   */
  private List loadFeaturesInAdjustedMBR(double[] qmbr, double xi, double yi, double xf, double yf, boolean isGeodetic, Connection conn, VisContext vc, boolean isOracleDB, boolean csTransform)
    throws Exception
  {
    long t0 = System.currentTimeMillis();
    Hashtable rrulehash;
    StyledFeatureI sf = null;
    List styledFeatureList = new ArrayList(1000);
    double xl = qmbr[0];
    double yl = qmbr[1];
    double xh = qmbr[2];
    double yh = qmbr[3];
    this.stmt = null;
    ResultSet rs = null;
    int cnt = 0;
    long t1 = 0L; long t2 = 0L; long t3 = 0L;
    String _query = null;
    try {
      t1 = System.currentTimeMillis();
      // May return null, in which case geometries are read without the cache.
      CacheGroup cg = getOrCreateCacheGroup(csTransform, vc);

      boolean isFullExtent = MapMaker.isSpecial(xl, yl, xh, yh);

      SDOBoxFilter filterOp = new SDOBoxFilter(this.def.getDataSourceName(), this.def.getQueryHelper().getGeomColumn());

      log.finest("[ " + this.def.getName() + " ]:  " + 
        xl + "," + yl + "," + xh + "," + yh);

      boolean applyRotation = false;
      // Rotation is ignored for full extent and for angles outside -360 to 360.
      if ((isFullExtent) && (vc.getRotation() != 0.0D)) {
        log.warning("Rotation is currently ignored for full extent.");
      } else if ((vc.getRotation() != 0.0D) && (!isFullExtent))
        if ((vc.getRotation() < -360.0D) || (vc.getRotation() > 360.0D)) {
          log.warning("Rotation value must be in between -360 to 360 degrees. ignored");
        }
        else
        {
          double[] rmbr = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
          if (rmbr != null) {
            xl = Math.min(rmbr[0], xl);
            yl = Math.min(rmbr[1], yl);
            xh = Math.max(rmbr[2], xh);
            yh = Math.max(rmbr[3], yh);
            log.finest("Rotation angle: " + vc.getRotation());
            log.finest("Search window for rotation: " + xl + "," + yl + "," + xh + "," + yh);
            applyRotation = true;
          } else {
            log.info("Rotated MBR is null. Rotation ignored.");
          }
        }
      // The filter box uses the possibly enlarged rotated box, so rows needed after rotation are
      // fetched.
      filterOp.setFilterBox(xl, yl, xh, yh, this.def.getSrid());

      AbstractDBDataSource ads = 
        (AbstractDBDataSource)DSManager.get(this.def.getDataSourceName());
      String dbVersion = ads.getDbProductVersion();
      // The minimum-resolution filter is only applied for Oracle databases whose product version
      // string matches the listed releases or is 11g or later, and only when the decorator asks
      // for a minimum feature size.
      if ((isOracleDB) && (getTheme().getDecorator().getMinimumFeatureSizePx() > 0) && ((dbVersion.indexOf(" 10.2") > 0) || (dbVersion.indexOf(" 10.1.0.3") > 0) || (dbVersion.indexOf(" 10.1.0.4") > 0) || (Util.is11gOrAfter(dbVersion))))
      {
        double viewResX = vc.getDeviceWindow().getWidth();
        double viewResY = vc.getDeviceWindow().getHeight();
        // Resolution is window units per device pixel, using the finer of the two axes: a window
        // 1000 wide on 500 pixels gives 2 per pixel, and a minimum size of 3 pixels gives 6.
        double resx = (xh - xl) / viewResX;
        double resy = (yh - yl) / viewResY;
        double res = Math.min(resx, resy) * getTheme().getDecorator().getMinimumFeatureSizePx();

        // For geodetic data the degree-based resolution is multiplied by pi times the earth radius
        // over 180, about 111319 per degree, before it is passed to the filter.
        if (isGeodetic) {
          double earthRadius = 6378137.0D;
          res *= Math.PI * earthRadius / 180.0D;
        }
        filterOp.setMinResoultion(res);
      }

      String themequery = this.def.getQueryHelper().buildQueryString(isFullExtent, filterOp, vc, isOracleDB);

      _query = themequery;
      log.finest("Theme query [ " + this.def.name + " ]: " + themequery);

      stmt = this.def.getQueryHelper().prepare(conn, themequery, filterOp, this.bindingParameters, vc);
      // The fetch size comes from the owner theme and applies to this statement only.
      stmt.setFetchSize(this.owner.getFetchSize());
      log.finer("[ " + this.def.getName() + " ] Fetch size: " + stmt.getFetchSize());
      t2 = System.currentTimeMillis();
      rs = stmt.executeQuery();
      t3 = System.currentTimeMillis();
      if (rs == null) {
        return null;
      }
      ResultSetMetaData rsmeta = rs.getMetaData();

      this.mDataExtent = null;

      Proj proj = vc.getProjection();

      rrulehash = buildRenderingRuleHash();

      ResourceBundle resourceBundle = null;
      if ((this.resourceClass != null) && (vc.getUserLanguage() != null)) {
        resourceBundle = I18nUtil.getRB(this.resourceClass, vc.getUserLanguage());
      }

      java.awt.geom.Rectangle2D qwin = null;
      // Tile requests shift geometries against this query's own box; other requests use the
      // context's query window.
      if ((vc.isTileRequest()) || (vc.isClientTileRequest())) {
        qwin = new java.awt.geom.Rectangle2D.Double(xl, yl, xh - xl, yh - yl);
      } else
        qwin = vc.getQueryWindow();

      // The count and the cap are fields, so when a split window is loaded in two calls the second
      // call stops once the combined total reaches the cap.
      while ((!this.aborted) && (rs.next()) && ((this.maxFeaturesToBePrepared <= 0L) || (this.loadedFeaturesInAdjustedMBR < this.maxFeaturesToBePrepared)))
      {
        sf = 
          readCurrentRow(rs, rsmeta, vc, isOracleDB, csTransform, cg, 
          rrulehash, resourceBundle);
        // Rows with no usable geometry come back as null and are skipped without counting.
        if (sf == null) {
          continue;
        }

        JSDOGeometry geom = sf.getGeometry();
        if (geom != null)
        {
          if (applyRotation) {
            double centerX = (xl + xh) / 2.0D;
            double centerY = (yl + yh) / 2.0D;
            // With a database SRID transform the geometries are already in master coordinates, so
            // they rotate about the centre of the original master window instead of the native
            // box.
            if (csTransform) {
              centerX = (xi + xf) / 2.0D;
              centerY = (yi + yf) / 2.0D;
            }
            JGeometry geomRot = 
              Util.rotateGeometry(geom, centerX, centerY, vc.getRotation());
            if (geomRot == null) {
              log.finer("Unable to rotate geometry. Key: " + 
                sf.getID());
              continue;
            }

            geom = JSDOGeometry.recast(geomRot);
            if (geom == null) { continue; }
          }

          if (geom.getSRID() == vc.getSrs().getSRID()) {
            geom = vc.getSrs().shift(geom, qwin);
            if (geom == null) {
              continue;
            }
          }
          if (proj != null) {
            Proj.P2 p = proj.getOpposite();
            if (geom.pointInPolygon(p.x, p.y)) {
              continue;
            }
            geom = SRS.proj(geom, proj, 0);
            if (geom == null)
            {
              continue;
            }
          }

          // Only geometries that survive every transform extend the data extent.
          double[] mbr = geom.getMBR();
          extendMbr(mbr);
        }
        sf.setGeometry(geom);
        cnt++;

        styledFeatureList.add(sf);
        this.loadedFeaturesInAdjustedMBR += 1L;
        // Every 1000 rows the thread yields so long loads let other threads run.
        if (cnt % YIELD_COUNT == 0) {
          Thread.currentThread(); Thread.yield();
        }
        if (cnt % 5000 == 0) {
          log.finest("# of features loaded so far: " + cnt);
        }
      }
      // Full-extent loads go to loadNewFeatures and windowed loads to loadEditFeatures with the
      // search box; both hooks do nothing here and are there for subclasses to extend the list.
      if (isFullExtent)
        loadNewFeatures(styledFeatureList);
      else {
        java.awt.geom.Rectangle2D rc = new java.awt.geom.Rectangle2D.Double(xl, yl, xh - xl, yh - yl);

        loadEditFeatures(rc, styledFeatureList);
      }
      // A graticule built around the projection centre is added when the window is more than 45
      // units tall; these lines carry their own style and no ID.
      if ((proj != null) && (yh - yl > 45.0D)) {
        Proj.P2 c = proj.getCenter();
        Graticule gr = new Graticule(proj, c.x, c.y, 15.0D, 3.0D, 0);
        JSDOGeometry[] grs = gr.get();
        Style sty = Graticule.getStyle();
        for (int gi = 0; gi < grs.length; gi++) {
          sf = getNewStyledFeatureInstance();
          sf.setGeometry(grs[gi]);
          sf.setFeatureStyle(sty);
          styledFeatureList.add(sf);
        }
      }
    }
    catch (Exception se)
    {
      log.warning(se.toString());
      throw se;
    } finally {
      long t4 = System.currentTimeMillis();
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      // An abort discards everything read so far, so a cancelled request never returns partial
      // data.
      if (this.aborted) {
        styledFeatureList.clear();
      }

      log.info("[ " + this.def.name + " ] sql exec time: " + (t3 - t2) + "ms, total time loading " + cnt + " features: " + (t4 - t0) + "ms.");

      TopThemeQueries.add(t4 - t0, getTheme().getName(), 
        getTheme().getDataSourceName(), _query, 
        "features loaded = " + cnt);
    }

    return styledFeatureList;
  }

  /**
   * Drives a database load for the window given in master coordinates, returning null when there
   * is no connection or the window cannot be converted. It splits the window, stores the parts as
   * request MBRs, converts them to the theme's SRID when Oracle can do it, registers a mid-tier
   * transform when MapCSBean supports the SRID pair, checks scale limits, switches workspace if
   * one is set, and loads each part. Exceptions inside are logged and rethrown; the workspace is
   * reset to LIVE and the connection closed in every case.
   */
  public List loadFeaturesInWindow(double xi, double yi, double xf, double yf, VisContext vc)
    throws Exception
  {
    List styledFeaturesList = null;

    SRSCache sc = DSManager.getSRSCache(this.def.getDataSourceName());
    SRS srs = sc.get(this.def.getSrid());
    log.finest("Srid is " + this.def.getSrid());
    boolean isGeodetic = false;
    if (srs != null)
      isGeodetic = srs.isGeodetic();
    else if (this.def.getSrid() > 0) {
      log.warning("cannot locate an SRS object for srid: " + this.def.getSrid());
    }
    double xl = xi; double yl = yi;
    double xh = xf; double yh = yf;
    boolean csTransform = false;

    Connection conn = getDBConnection(vc);
    if (conn == null) {
      return null;
    }

    boolean isOracleDB = true;
    try {
      // Any database whose product name does not contain ORACLE, ignoring case, is handled as a
      // non-Oracle source for geometry reading, transforms and workspaces.
      if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
      {
        isOracleDB = false;
      }

      double[] qmbr = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
      double[] qmbr2 = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };

      double[] inmbr = { xl, yl, xh, yh };

      double[] inmbrValid = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
      double[] inmbrValid2 = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
      // True when the request window was split into two parts, which are then queried separately.
      boolean hasQueryWin2 = SRS.splitQueryMBR(inmbr, inmbrValid, inmbrValid2, vc.getMasterSRID());

      // Wrap-around is switched off on the context when the master SRID does not support it, which
      // affects later work on the same context.
      if ((vc.getWrapAround()) && 
        (!SRS.isWrapAroundSupported(vc.getMasterSRID()))) {
        vc.setWrapAround(false);
      }
      log.finest("Original query window is adjusted to: (" + inmbrValid[0] + "," + inmbrValid[1] + " " + inmbrValid[2] + "," + inmbrValid[3] + ")");

      setRequestMBR(inmbrValid);
      if (hasQueryWin2) {
        setRequestMBR2(inmbrValid2);
        log.finest("Query box2 is st to: (" + inmbrValid2[0] + "," + inmbrValid2[1] + " " + inmbrValid2[2] + "," + inmbrValid2[3] + ")");
      }

      // The database does the SRID conversion only for an Oracle source with two positive,
      // different SRIDs; otherwise the split windows are used unchanged.
      if ((vc.getMasterSRID() > 0) && (this.def.getSrid() > 0) && (this.def.getSrid() != vc.getMasterSRID()) && (isOracleDB))
      {
        if (transformQueryMBRFromMasterToNative(inmbrValid, 
          inmbrValid2, qmbr, qmbr2, conn, vc, hasQueryWin2)) {
          csTransform = true;
        } else {
          return null;
        }
      } else {
        for (int k = 0; k < 4; k++) {
          qmbr[k] = inmbrValid[k];
          qmbr2[k] = inmbrValid2[k];
        }
      }

      // The mid-tier transform replaces every earlier post-processor, and it must be added before
      // loading because getOrCreateCacheGroup then uses the default cache group instead of a
      // per-SRID one.
      if ((vc.getMasterSRID() > 0) && (this.def.getSrid() > 0) && (this.def.getSrid() != vc.getMasterSRID()) && (MapCSBean.supported(this.def.getSrid(), vc.getMasterSRID())))
      {
        HashMap<String, String> params = new HashMap(7);
        params.put("from_srid", "" + this.def.getSrid());
        params.put("to_srid", "" + vc.getMasterSRID());
        CSTransformP3 csTransformP3 = new CSTransformP3(params);
        removeAllP3s();
        addP3(csTransformP3);
        log.finest("Added a PPP for mid-tier CS transform: " + this.def.getSrid() + " to " + vc.getMasterSRID() + ".");
      }

      getTheme().setShowLabels(true);
      double masterScale = vc.getCurrentScale();
      // An infinite master scale skips the scale check entirely.
      if ((masterScale == Double.POSITIVE_INFINITY) || (masterScale == Double.NEGATIVE_INFINITY) || (checkThemeScale(xi, yi, xf, yf, qmbr, qmbr2, conn, vc, hasQueryWin2)))
      {
        boolean workaround = isGeodetic; boolean xtrig = (xh - xl >= 1.8D) && (xh - xl < 120.0D);

        workaround = workaround && (xtrig);
        if (workaround) {
          xl = Math.floor(xl);
          log.finest("ptvpxfmfxed: xl=" + xl);
        }

        if ((getTheme().getDecorator().getWorkspaceName() != null) && (isOracleDB))
        {
          gotoWorkspace(conn);
        }

        // The cap and the shared count are reset here, before the first part is loaded.
        this.maxFeaturesToBePrepared = getTheme().getDecorator().getMaxFeaturesToBePrepared();
        log.finest("Max features to be prepared: " + this.maxFeaturesToBePrepared);
        this.loadedFeaturesInAdjustedMBR = 0L;

        styledFeaturesList = loadFeaturesInAdjustedMBR(qmbr, xi, yi, xf, yf, isGeodetic, conn, vc, isOracleDB, csTransform);

        // The count is set from the first list's size, which includes any graticule lines, so the
        // second part can only add what is left under the cap.
        this.loadedFeaturesInAdjustedMBR = styledFeaturesList.size();

        if (hasQueryWin2)
        {
          List styledFeaturesVec2 = null;
          styledFeaturesVec2 = loadFeaturesInAdjustedMBR(qmbr2, xi, yi, xf, yf, isGeodetic, conn, vc, isOracleDB, csTransform);

          // Features from the second part are appended after those of the first.
          for (int k = 0; k < styledFeaturesVec2.size(); k++) {
            styledFeaturesList.add(styledFeaturesVec2.get(k));
          }
          styledFeaturesVec2 = null;
        }
      }
    }
    catch (Exception e) {
      log.warning(e.getMessage());
      throw e;
    } finally {
      if ((getTheme() != null) && (getTheme().getDecorator() != null) && (getTheme().getDecorator().getWorkspaceName() != null) && (isOracleDB))
      {
        try {
          Util.gotoWorkspace(conn, "LIVE");
        } catch (Exception e1) {
          log.warning(e1.getMessage());
        }
      }
      try {
        if (conn != null)
          DSUtil.closeDBConnection(conn, this.def.getDataSourceName());
      } catch (Exception e1) {
        log.warning(e1.getMessage());
      }
    }

    return styledFeaturesList;
  }

  /**
   * Moves the connection to the decorator's workspace, using a date if one is set, otherwise a
   * saved point, otherwise the workspace alone. Any failure is logged and rethrown as
   * DataException with the workspace and date or saved point in the message.
   */
  void gotoWorkspace(Connection conn)
    throws DataException
  {
    try {
      if (getTheme().getDecorator().getWorkspaceName() != null)
        if (getTheme().getDecorator().getWorkspaceDate() != null)
        {
          Util.gotoWorkspaceDate(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceDate(), getTheme().getDecorator().getWorkspaceDateFormat(), getTheme().getDecorator().getWorkspaceDateNlsParam(), getTheme().getDecorator().isWorkspaceDateTsWtz());
        }
        else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null) {
          Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator().getWorkspaceName(), getTheme().getDecorator().getWorkspaceSavedPoint());
        }
        else
          Util.gotoWorkspace(conn, getTheme().getDecorator().getWorkspaceName());
    }
    catch (Exception e)
    {
      String err = "Cannot go to workspace " + getTheme().getDecorator().getWorkspaceName();

      if (getTheme().getDecorator().getWorkspaceDate() != null)
        err = err + ", Date " + getTheme().getDecorator().getWorkspaceDate();
      else if (getTheme().getDecorator().getWorkspaceSavedPoint() != null) {
        err = err + ", Saved Point " + getTheme().getDecorator().getWorkspaceSavedPoint();
      }

      log.log(Level.SEVERE, err, e);
      throw new DataException(err);
    }
  }

  /**
   * Returns the geometry cache group for this request, or null. A per-SRID group is used when the
   * database transforms the SRID and no mid-tier post-processor is registered, so cached
   * geometries in different SRIDs stay apart; it is created on demand unless the caching mode is
   * 3. The named group is then looked up and created if missing, again except in mode 3.
   */
  CacheGroup getOrCreateCacheGroup(boolean transformSRid, VisContext vc)
  {
    String cacheGroupName = this.def.getCacheGroupName();
    boolean midTierTransform = false;
    if ((this.p3List != null) && (this.p3List.size() > 0)) {
      midTierTransform = true;
    }

    if ((transformSRid) && (!midTierTransform))
    {
      cacheGroupName = 
        this.def.getCacheGroupName(vc.getMasterSRID());

      if (cacheGroupName == null) {
        if (this.def.cachingMode != 3)
        {
          if (!this.def.createCacheGroup(vc
            .getMasterSRID())) {
            log.severe("Could not create Cache group for SRid = " + 
              vc.getMasterSRID());
            return null;
          }

          cacheGroupName = 
            this.def.getCacheGroupName(vc.getMasterSRID());
        }
      }
    }
    CacheGroup cg = CacheMgr2.getGroup(this.def
      .getCacheSubRegionName(), cacheGroupName);

    if ((cg == null) && 
      (this.def.getCachingMode() != 3)) {
      CacheMgr2.createGeomGroup(this.def.getCacheSubRegionName(), 
        cacheGroupName, 
        0, 
        false);
      cg = CacheMgr2.getGroup(this.def.getCacheSubRegionName(), 
        cacheGroupName);
    }

    return cg;
  }

  /**
   * Loads every row of the theme once into the cache and the definition's R-tree so later requests
   * can search memory. It throws when the cache manager is not ready, after setting mode 3, and on
   * any load failure, after falling back to mode 1 and removing the cache group.
   */
  public void pinAll(VisContext vc)
    throws DataException, SQLException
  {
    if (!CacheMgr2.isReady())
    {
      this.def.setCachingMode(3);
      throw new DataException("Cache not available.");
    }
    // Locking the shared definition lets only one producer load it; a non-null tree means another
    // thread finished first and nothing is loaded again.
    synchronized (this.def) {
      if (this.def.getTree() != null) {
        return;
      }
      Connection conn = null;
      try {
        conn = DSUtil.getDBConnection(this.def.getDataSourceName(), vc);
      } catch (Exception ex) {
        log.severe("Cannot obtain connection for data source: " + this.def.getDataSourceName());
        throw new DataException(ex);
      }
      if (conn == null) {
        throw new DataException("Cannot obtain connection for data source: " + this.def.getDataSourceName());
      }

      // Mode 1 is set before loading and becomes 2 only after a successful load, so prepareData
      // never searches a half-built tree.
      this.def.setCachingMode(1);

      boolean isOracleDB = true;
      try {
        if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
        {
          isOracleDB = false;
        }
      } catch (SQLException e) {
        DSUtil.closeDBConnection(conn, this.def.getDataSourceName());
        throw e;
      }

      String themeQuery = this.def.getQueryHelper().buildQueryString(true, null, vc, isOracleDB);

      log.finest("loading all: " + this.def.getName() + "...");
      try {
        _loadAllFeatures(conn, themeQuery);
        this.def.setCachingMode(2);
      } catch (Exception e) {
        log.log(Level.SEVERE, "*** Exception while pinning theme: " + this.def.getName(), e);

        log.warning("*** Will use normal caching scheme for theme: " + this.def.getName());

        this.def.setCachingMode(1);
        CacheMgr2.removeGroup(this.def.getCacheSubRegionName(), this.def.getCacheGroupName());

        throw new DataException("Exception while pinning theme: " + this.def.getName(), e);
      }
      catch (OutOfMemoryError e) {
        log.log(Level.SEVERE, "*** Reached cache memory limit while pinning theme: " + this.def.getName(), e);

        log.warning("*** Will use normal caching scheme for theme: " + this.def.getName());

        this.def.setCachingMode(1);
        CacheMgr2.removeGroup(this.def.getCacheSubRegionName(), this.def.getCacheGroupName());

        System.gc();
        throw new DataException("Exception while pinning theme: " + this.def.getName(), e);
      }
      finally
      {
        try {
          if (conn != null)
            DSUtil.closeDBConnection(conn, this.def.getDataSourceName());
        }
        catch (Exception ex) {
          log.warning(ex.getMessage());
        }
      }
    }
  }

  /**
   * Releases the prepared features; later accessors then return null or 0 until features are
   * prepared again.
   */
  public void destroy()
  {
    if (this.features != null) {
      this.features.destroy();
    }
    this.features = null;
  }

  /**
   * The flag stops the row loop of loadFeaturesInAdjustedMBR; the cancel reaches the statement
   * running there or in fetchFeatures, both held in the field.
   */
  public void abort() {
    this.aborted = true;
    try {
      if (this.stmt != null)
        this.stmt.cancel();
    } catch (Exception e) {
      log.warning(e.getMessage());
    }
  }

  /**
   * Runs a query with the given spatial operator and returns every matching feature with its
   * geometry shifted and projected, without rotation, cap or abort check; it returns null when no
   * connection can be obtained or no result set comes back. With highlight set, each feature's
   * style is replaced by the theme's highlight style or, if the theme has none, the built-in
   * highlight style.
   */
  public List fetchFeatures(SpatialOp op, VisContext vc, boolean highlight)
    throws Exception
  {
    long t0 = System.currentTimeMillis();

    List styledFeaturesVec = new ArrayList();
    StyledFeatureI sf = null;

    Connection conn = null;
    try {
      conn = DSUtil.getDBConnection(this.def.getDataSourceName(), vc);
    } catch (Exception ex) {
      log.log(Level.SEVERE, "Cannot obtain connection for data source: " + this.def.getDataSourceName(), ex);
      return null;
    }
    if (conn == null) {
      log.severe("Cannot obtain connection for data source: " + this.def.getDataSourceName() + ". Max connection limit reached?");
      return null;
    }

    boolean isOracleDB = true;
    try {
      if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
      {
        isOracleDB = false;
      }

      if ((getTheme().getDecorator().getWorkspaceName() != null) && (isOracleDB))
      {
        gotoWorkspace(conn);
      }
    } catch (Exception e) {
      DSUtil.closeDBConnection(conn, this.def.getDataSourceName());
      throw e;
    }

    this.stmt = null;
    ResultSet rs = null;
    int cnt = 0;
    long t1 = 0L; long t2 = 0L; long t3 = 0L;
    try {
      try {
        t1 = System.currentTimeMillis();

        // No cache group is passed to readCurrentRow here, so geometries are always read from the
        // result set; the flag still decides whether the cache key would include the master SRID.
        boolean csTransform = (isOracleDB) && (vc.getMasterSRID() > 0) && (this.def.getSrid() > 0) && (this.def.getSrid() != vc.getMasterSRID());

        String themequery = this.def.getQueryHelper().buildQueryString(false, op, vc, isOracleDB);

        log.finest("Theme SpatialOp query [ " + this.def.name + " ]: " + themequery);
        this.stmt = this.def.getQueryHelper().prepare(conn, themequery, op, this.bindingParameters, vc);

        this.stmt.setFetchSize(this.owner.getFetchSize());
        log.finer("Fetch size: " + this.stmt.getFetchSize());
        t2 = System.currentTimeMillis();

        rs = this.stmt.executeQuery();

        t3 = System.currentTimeMillis();
        if (rs == null) {
          return null;
        }
        ResultSetMetaData rsmeta = rs.getMetaData();

        this.mDataExtent = null;

        Proj proj = vc.getProjection();

        ResourceBundle resourceBundle = null;
        if ((this.resourceClass != null) && (vc.getUserLanguage() != null)) {
          resourceBundle = I18nUtil.getRB(this.resourceClass, vc.getUserLanguage());
        }

        Hashtable rrulehash = buildRenderingRuleHash();

        while (rs.next()) {
          sf = 
            readCurrentRow(rs, rsmeta, vc, isOracleDB, csTransform, null, rrulehash, resourceBundle);

          if (sf == null) {
            continue;
          }

          JSDOGeometry geom = sf.getGeometry();
          if (geom == null) {
            continue;
          }

          if (geom.getSRID() == vc.getSrs().getSRID()) {
            geom = vc.getSrs().shift(geom, vc.getQueryWindow());
            if (geom == null) {
              continue;
            }
          }
          if (proj != null) {
            Proj.P2 p = proj.getOpposite();
            if (geom.pointInPolygon(p.x, p.y)) {
              continue;
            }
            geom = SRS.proj(geom, proj, 0);
            if (geom == null) {
              continue;
            }
          }

          double[] mbr = geom.getMBR();
          extendMbr(mbr);

          sf.setGeometry(geom);
          if (highlight) {
            String hiliSty = this.def.getHighlightStyleName();
            if (hiliSty == null) hiliSty = BuiltinStyles.highlightColorStyleName;
            sf.setFeatureStyleName(hiliSty);
          }
          cnt++;

          styledFeaturesVec.add(sf);
          if (cnt % YIELD_COUNT == 0) {
            Thread.currentThread(); Thread.yield();
          }
        }
      } catch (Exception se) {
        throw se;
      }
    } finally {
      // The workspace is reset to LIVE before the statement and connection are closed.
      if (getTheme().getDecorator().getWorkspaceName() != null) {
        try {
          Util.gotoWorkspace(conn, "LIVE");
        } catch (Exception e) {
          log.warning(e.getMessage());
        }
      }
      long t4 = System.currentTimeMillis();
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      try {
        if (this.stmt != null)
          this.stmt.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      try {
        if (conn != null)
          DSUtil.closeDBConnection(conn, this.def.getDataSourceName());
      } catch (Exception e) {
        log.warning(e.getMessage());
      }

      log.info("[ " + this.def.name + " ] SpatialOp sql exec time: " + (t3 - t2) + "ms, total time loading " + cnt + " features: " + (t4 - t0) + "ms.");
    }

    return styledFeaturesVec;
  }

  /**
   * Reads the geometry at the given column with the Oracle loader, optionally using fast
   * unpickling, or with the loader for other databases.
   */
  protected JSDOGeometry loadGeom(ResultSet rs, boolean unpickler, boolean isOracleDB, int nextColumnToRead)
    throws Exception
  {
    if (isOracleDB) {
      return JDBCUtil.loadGeometry(rs, nextColumnToRead, unpickler);
    }
    return JDBCUtil.loadGeometryFromJavaDB(rs, nextColumnToRead);
  }

  /**
   * Uses the cache only when caching mode is not 3, a group exists and no workspace is set; a hit
   * skips reading the column, and a miss reads it and stores it under the key with its size. A
   * null key or null geometry is never stored.
   */
  protected JSDOGeometry loadGeom(CacheGroup cg, ResultSet rs, String cacheKey, boolean unpickler, boolean isOracleDB, int nextColumnToRead)
    throws Exception
  {
    JSDOGeometry geom = null;

    if ((this.def.getCachingMode() != 3) && (cg != null) && (getTheme().getDecorator().getWorkspaceName() == null))
    {
      if (cacheKey != null) {
        geom = (JSDOGeometry)cg.get(cacheKey);
      }
      if (geom == null) {
        geom = loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
        if ((geom != null) && (cacheKey != null))
          cg.put(cacheKey, geom, geom.getSize());
      }
    }
    else {
      geom = loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
    }
    return geom;
  }

  /**
   * Runs the full-extent query, puts each geometry into the theme's cache group under the feature
   * ID and builds the definition's R-tree from the features, but only when at least one was read.
   * The group is created as pinned if it does not exist yet.
   */
  private void _loadAllFeatures(Connection conn, String query)
    throws Exception
  {
    log.finest("[" + this.def.name + " loadAll Query] " + query);

    PreparedStatement stmt = null;
    ResultSet rs = null;
    int cnt = 0;
    long t1 = 0L; long t2 = 0L; long t3 = 0L;

    List styledFeaturesVec = new ArrayList(1024);
    try {
      t1 = System.currentTimeMillis();
      stmt = this.def.getQueryHelper().prepare(conn, query, 
        null, this.bindingParameters, null);

      stmt.setFetchSize(this.owner.getFetchSize());
      log.finer("Fetch size: " + stmt.getFetchSize());

      t2 = System.currentTimeMillis();

      rs = stmt.executeQuery();
      ResultSetMetaData rsmeta = rs.getMetaData();

      t3 = System.currentTimeMillis();

      CacheGroup cg = CacheMgr2.getGroup(this.def.cacheSubRegionName, this.def.getCacheGroupName());
      if (cg == null) {
        CacheMgr2.createGeomGroup(this.def.cacheSubRegionName, this.def.getCacheGroupName(), 0, true);
        cg = CacheMgr2.getGroup(this.def.cacheSubRegionName, this.def.getCacheGroupName());
      }
      Hashtable rrulehash = buildRenderingRuleHash();

      boolean isOracleDB = true;
      if (conn.getMetaData().getDatabaseProductName().toUpperCase().indexOf("ORACLE") < 0)
      {
        isOracleDB = false;
      }

      // Rows whose geometry is null are neither cached nor added to the tree.
      while (rs.next()) {
        StyledFeatureI sf = 
          readCurrentRow(rs, rsmeta, null, isOracleDB, false, null, rrulehash, null);

        JSDOGeometry geom = sf.getGeometry();
        if (geom == null) {
          continue;
        }

        String key = sf.getID();
        cg.put(key, geom, geom.getSize());
        styledFeaturesVec.add(sf);
        cnt++;
        if (cnt % YIELD_COUNT == 0) {
          Thread.currentThread(); Thread.yield();
        }
      }
    }
    catch (SQLException se)
    {
      throw se;
    } finally {
      long t4 = System.currentTimeMillis();
      try {
        if (rs != null)
          rs.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }
      try {
        if (stmt != null)
          stmt.close();
      } catch (Exception e) {
        log.warning(e.getMessage());
      }

      log.info("[ " + this.def.name + ".loadAll ] sql exec time: " + (t3 - t2) + "ms" +
        ", total time loading " + cnt + " features: " + (t4 - t1) + "ms.");

      TopThemeQueries.add(t4 - t1, getTheme().getName() + "#loadAll", 
        getTheme().getDataSourceName(), query, 
        "features loaded = " + cnt);
    }

    if (styledFeaturesVec.size() > 0)
      this.def.buildRTree(styledFeaturesVec);
  }

  /**
   * Turns the current row into a feature, or returns null when its geometry is null and the
   * context forbids null geometries. Columns are read by position: keys first, then geometry,
   * feature style, label and label style, a flag in column numKeyCols+5 that enables the label, a
   * rule column at numKeyCols+6 and attributes after it. With one key column: key 1, geometry 2,
   * style 3, label 4, label style 5, flag 6, rule 7, attributes from 8.
   */
  private StyledFeatureI readCurrentRow(ResultSet rs, ResultSetMetaData rsmeta, VisContext vc, boolean isOracleDB, boolean csTransform, CacheGroup cg, Hashtable rrulehash, ResourceBundle resourceBundle)
    throws Exception
  {
    boolean unpickler = this.owner.getDecorator().isFastUnpickle();
    boolean simpleShapes = this.owner.getDecorator().isSimplifiedShapes();
    boolean allowNakedPoints = this.owner.getDecorator().allowNakedPoints;
    int numKeyCols = this.def.getNumKeyColumns();
    int colCnt = rsmeta.getColumnCount();
    StyledFeatureI sf = getNewStyledFeatureInstance();
    sf.setShapeSimplified(simpleShapes);

    int nextCol = 1;

    String key = rs.getString(nextCol);

    JSDOGeometry geom = null;

    // Several key columns are joined with ThemeUtils.KEY_VALUE_DELIMITER into one ID.
    for (int i = 1; i < numKeyCols; i++) {
      nextCol++;
      key = key + ThemeUtils.KEY_VALUE_DELIMITER + 
        rs.getString(nextCol);
    }
    sf.setID(key);
    String cacheKey = key;
    // Appending the master SRID keeps cached transformed geometries apart from native ones with
    // the same key.
    if ((csTransform) && (vc != null)) {
      cacheKey = key + vc.getMasterSRID();
    }
    // Non-Oracle sources keyed by rowid get no cache key, so their geometries are never cached.
    if ((!isOracleDB) && (
      this.def.getKeyColumn().equalsIgnoreCase("rowid"))) {
      cacheKey = null;
    }

    nextCol++;
    geom = loadGeom(cg, rs, cacheKey, unpickler, isOracleDB, nextCol);
    if ((geom == null) && (vc != null) &&
      (!vc.getAllowNullGeometry())) {
      return null;
    }

    sf.setGeometry(geom);
    sf.setDataSource(this.def.getDataSourceName());
    sf.setThemeName(this.def.getName());

    nextCol++;

    sf.setFeatureStyleName(rs.getString(nextCol));
    // The label and label style are read only when the flag column is positive.
    if (rs.getFloat(numKeyCols + 5) > 0.0F) {
      nextCol++;
      loadLabel(rs, sf, rsmeta, resourceBundle, nextCol);
    }
    sf.setAllowNakedPoints(allowNakedPoints);

    if (colCnt > numKeyCols + 6) {
      loadAttributeData(rs, sf, colCnt, rsmeta, numKeyCols + 6 + 1);
    }

    if (rrulehash != null) {
      // The rule index follows the first five characters of the rule column and, combined with the
      // upper-cased style name, matches the keys built by buildRenderingRuleHash, for example
      // style "roads" with index 2 looks up "ROADS#2".
      int ruleIndex = Integer.parseInt(rs.getString(numKeyCols + 6).substring(5));
      sf.setRenderingRules((RenderingRule[])rrulehash.get(sf.getFeatureStyleName().toUpperCase() + "#" + ruleIndex));
    }

    return sf;
  }

  /**
   * Reads every column from nextCol to the last into fields named after the columns. With no
   * identifiable columns defined, all of them become renderable attributes. Otherwise each
   * identifiable column is matched to a field by name ignoring case, or after removing spaces,
   * vertical bars and apostrophes; a matched field takes the display name and leaves the
   * renderable list unless a styling rule uses that column. Unmatched identifiable entries stay
   * null.
   */
  public void loadAttributeData(ResultSet rs, StyledFeatureI sf, int totalCol, ResultSetMetaData meta, int nextCol)
    throws SQLException, IOException
  {
    Vector v = new Vector(totalCol - 6 - this.def.getNumKeyColumns());

    for (int i = nextCol; i < totalCol + 1; i++) {
      Field field = null;
      String name = meta.getColumnName(i);
      int sqlType = meta.getColumnType(i);
      field = Util.getFieldFromResultSet(sqlType, rs, i);
      field.setName(name);
      v.add(field);
    }

    Field[] iAttrs = this.def.getIdentifiableColumns();
    if (iAttrs == null) {
      sf.setRenderableAttributes((Field[])v.toArray(new Field[v.size()]));
    }
    else {
      Field[] myIAttrs = new Field[iAttrs.length];
      for (int i = 0; i < iAttrs.length; i++) {
        Field iAttr = iAttrs[i];
        String name = iAttr.getName();
        for (int c = 0; c < v.size(); c++) {
          Field ca = (Field)v.get(c);
          String tn = ca.getName();
          if ((name.equalsIgnoreCase(tn)) || 
            (name
            .replaceAll("[ |']", "")
            .equalsIgnoreCase(
            tn
            .replaceAll("[ |']", "")))) {
            myIAttrs[i] = ca;
            ca.setDisplayName(iAttr.getDisplayName());
            // Only the first matching field is taken for each identifiable column, because of the
            // break.
            if (!columnDefinedInStylingRules(iAttr.getName()))
              v.remove(c);
            break;
          }
        }
      }

      sf.setIdentifiableAttributes(myIAttrs);
      // Renderable attributes are set only when at least one field is left, so a feature whose
      // columns were all identifiable keeps none.
      if (v.size() > 0)
        sf.setRenderableAttributes((Field[])v.toArray(new Field[v.size()]));
    }
  }

  /**
   * An empty label is stored as null, so it is neither translated nor drawn.
   */
  protected void loadLabel(ResultSet rs, StyledFeatureI sf, ResultSetMetaData meta, ResourceBundle resourceBundle, int nextCol)
    throws SQLException
  {
    String label = rs.getString(nextCol);
    if ((label != null) && (label.length() == 0)) {
      label = null;
    }
    sf.setLabel(label);
    sf.setLabelStyleName(rs.getString(nextCol + 1));
    if ((label != null) && (resourceBundle != null))
      sf.setTranslatedLabel(I18nUtil.getTranslation(label, resourceBundle));
  }

  /**
   * Creates the geometry cache group for one SRID once and records its name in the definition's
   * SRID map; a second call for the same SRID only logs. The group is pinned when the theme is in
   * caching mode 2, and the name is recorded even if creating the group fails.
   */
  public void createCacheGroup(int SRid)
  {
    Integer id = new Integer(SRid);
    if (this.def.getSRidCache().get(id) != null) {
      log.info("Cache group for SRid " + SRid + " already exists.");
      return;
    }

    log.finer("Creating a cache group for SRID: " + SRid);
    String cacheGroupName = this.def.getBaseTable() + "_" + this.def.getGeomColumn() + "_" + SRid + "_PDT_GEOM#" + this.def.getDataSourceName();

    log.finer("Cache group: " + cacheGroupName);
    boolean pinned = this.def.getCachingMode() == 2;
    try
    {
      CacheMgr2.createGeomGroup(this.def.getCacheSubRegionName(), 
        cacheGroupName, 0, 
        pinned);
    } catch (Exception e) {
      log.log(Level.SEVERE, "error creating geom cache group.", e);
    }

    this.def.getSRidCache().put(id, cacheGroupName);
  }

  /**
   * Wraps the list in a new local producer and returns its size, or 0 for null.
   */
  public int setStyledFeatures(List styledFeaturesVec)
  {
    this.features = new LocalThemeDataProducer(this.owner);
    this.features.setStyledFeatures(styledFeaturesVec);
    return styledFeaturesVec != null ? styledFeaturesVec.size() : 0;
  }

  /**
   * True when any styling rule lists the column, ignoring case; such columns stay among the
   * renderable attributes.
   */
  protected boolean columnDefinedInStylingRules(String col)
  {
    StylingRule[] rules = this.def.getStylingRules();
    if (rules == null)
      return false;
    for (int i = 0; i < rules.length; i++) {
      String[] columns = rules[i].getAttributeColumnsAsArray();
      if (columns != null) {
        for (int j = 0; j < columns.length; j++) {
          if (col.equalsIgnoreCase(columns[j])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void setBindingParameters(Object[] bindingParams) {
    this.bindingParameters = bindingParams;
  }

  public Object[] getBindingParameters() {
    return this.bindingParameters;
  }

  /**
   * Heat-map themes get point features suited to heat maps; all others get plain styled features.
   */
  public StyledFeatureI getNewStyledFeatureInstance()
  {
    if (this.def.isHeatMapTheme) {
      return new HMPointFeature();
    }
    return new StyledFeature();
  }

  /**
   * Grows mDataExtent to cover the given MBR, starting from a zero-size rectangle at its lower
   * corner. A four-value MBR uses elements 2 and 3 as the upper corner; any other length uses
   * elements 3 and 4.
   */
  private void extendMbr(double[] mbr)
  {
    if (this.mDataExtent == null) {
      this.mDataExtent = 
        new java.awt.geom.Rectangle2D.Double(mbr[0], mbr[1], 0.0D, 0.0D);
    }
    else {
      this.mDataExtent.add(mbr[0], mbr[1]);
    }if (mbr.length == 4) {
      this.mDataExtent.add(mbr[2], mbr[3]);
    }
    else
      this.mDataExtent.add(mbr[3], mbr[4]);
  }

  /**
   * Maps the upper-cased feature style name plus "#" plus the rule's position in the styling rules
   * to its rendering rules, skipping rules with no style or no rendering rules. Returns null when
   * there is nothing to map, and readCurrentRow then sets no rendering rules.
   */
  private Hashtable buildRenderingRuleHash()
  {
    if (this.def.getStylingRules() == null) {
      return null;
    }
    StylingRule[] srules = this.def.getStylingRules();
    if (srules.length == 0) {
      return null;
    }
    Hashtable rhash = new Hashtable();
    for (int i = 0; i < srules.length; i++) {
      String style = srules[i].getFeatureStyleName();
      RenderingRule[] rrule = srules[i].getRenderingRules();
      if ((style == null) || (rrule == null)) {
        continue;
      }
      rhash.put(style.toUpperCase() + "#" + i, rrule);
    }
    if (rhash.size() == 0) {
      return null;
    }
    return rhash;
  }

  /**
   * Does nothing here; subclasses can add features to the full-extent list.
   */
  protected void loadNewFeatures(List featVector) {
  }

  /**
   * Does nothing here; subclasses can add or change features for the windowed search box.
   */
  protected void loadEditFeatures(java.awt.geom.Rectangle2D mbr, List featVector)
  {
  }

  /**
   * The list is created on the first add.
   */
  public void addP3(PPPInterface p3) {
    if (this.p3List == null)
      this.p3List = new ArrayList(5);
    this.p3List.add(p3);
  }

  public List<PPPInterface> getP3List() {
    return this.p3List;
  }

  /**
   * Compares by identity, and the list goes back to null once it is empty, so getP3List returns
   * null rather than an empty list.
   */
  public void removeP3(PPPInterface p3) {
    if (this.p3List == null)
      return;
    for (int i = 0; i < this.p3List.size(); i++) {
      PPPInterface pi = this.p3List.get(i);
      if (pi == p3)
        this.p3List.remove(i--);
    }
    if (this.p3List.size() == 0)
      this.p3List = null;
  }

  public void removeAllP3s() {
    if (this.p3List == null) return;
    this.p3List.clear();
    this.p3List = null;
  }

  /**
   * Pins the theme in its own SRID the first time it is needed and returns false on any failure,
   * including errors, so prepareData can fall back to database queries.
   */
  protected boolean pinAllFeatures() {
    if (this.def.getTree() == null) {
      try {
        VisContext vc = new VisContext();
        vc.setMasterSRID(this.def.getSrid());
        pinAll(vc);
      }
      catch (Throwable e) {
        log.severe(e.getMessage());
        return false;
      }
    }
    return true;
  }

  protected Vector getStyledFeatures(java.awt.geom.Rectangle2D qwindow) {
    return this.def.searchStyledFeatures(qwindow);
  }

  /**
   * Copies the four values, so later changes to the caller's array do not reach the stored window.
   */
  public void setRequestMBR(double[] mbr) {
    for (int k = 0; k < 4; k++)
      this.queryMBR[k] = mbr[k];
  }

  public void setRequestMBR2(double[] mbr2) {
    for (int k = 0; k < 4; k++)
      this.queryMBR2[k] = mbr2[k];
  }

  /**
   * Returns the internal array itself, so changes by the caller change the stored window.
   */
  public double[] getRequestMBR() {
    return this.queryMBR;
  }

  public double[] getRequestMBR2() {
    return this.queryMBR2;
  }
}
