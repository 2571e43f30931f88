/*
 * Serves a catalog-backed geometry theme from an in-memory feature set kept on the theme
 * definition. On first use, pinAll turns the catalog's GeoJSON-style map into styled features,
 * indexes them and stores the set on the definition, so later producers of that definition reuse
 * it. prepareData queries that set with the request window, or with two boxes when
 * SRS.splitQueryMBR splits it. It shifts and transforms the hits to the master SRID and wraps them
 * in a LocalThemeDataProducer, which the accessors delegate to. queryMBR and queryMBR2 are written
 * by validateQueryWindow and read straight after within the same prepareData call.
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
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BufferedFeatureSet;
import oracle.sdovis.CacheMgr2;
import oracle.sdovis.DataException;
import oracle.sdovis.FeatureSet;
import oracle.sdovis.GeoRectangle;
import oracle.sdovis.HMPointFeature;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.cache.CacheGroup;
import oracle.sdovis.ds.CatalogDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ppp.PPPInterface;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.stream.GeoJson2GeometryUtils;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.util.I18nUtil;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.Util;

public class CatalogGeomThemeProducer implements ThemeDataProducer {
	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	
	protected Theme owner;
	protected CatalogGeomThemeDefinition def; 
	/**
	 * Replaced by every setStyledFeatures call; null before data is prepared and after destroy,
	 * when the accessors return 0 or null.
	 */
	LocalThemeDataProducer features;
	/**
	 * Grown only by extendMbr; null until its first call.
	 */
	Rectangle2D mDataExtent;

	private Object[] bindingParameters = null;
	/**
	 * Cancelled by abort when set; prepareData resets aborted at its start.
	 */
	private PreparedStatement stmt = null;
	private volatile boolean aborted = false;
	
	/**
	 * Corners in the order xl, yl, xh, yh, in master SRID units; NaN until validateQueryWindow
	 * copies a box in. The same array object is kept and overwritten on each request.
	 */
	private double[] queryMBR =  {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
	private double[] queryMBR2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

	/**
	 * Only the two-argument constructor is public, so every instance has an owner theme and a
	 * definition.
	 */
	private CatalogGeomThemeProducer()
	{
	}
	
	private String resourceClass = null;
	private List<PPPInterface> p3List = null;
	private static final int YIELD_COUNT = 1000;

	
	/**
	 * The theme's definition must be a CatalogGeomThemeDefinition, or the cast throws
	 * ClassCastException; resourceClass is read from it once here.
	 */
	public CatalogGeomThemeProducer(Theme t, Object[] bindingVariables) {
		owner = t;
		this.def = (CatalogGeomThemeDefinition) t.getDefinition();
		this.bindingParameters = bindingVariables;
		resourceClass = def.getResourceClassName();
	}
	
	

	public Theme getTheme() {
		return owner;
	}

	public int size()
	{
		if (features != null)
			return features.size();
		return 0;
	}

	/**
	 * Builds a fresh delegate with backup turned off, dropping whatever features the previous
	 * delegate held.
	 */
	public void setStyledFeatures(StyledFeatureI[] sfs) {
		this.features = new LocalThemeDataProducer(getTheme());
		this.features.setBackupNeeded(false);
		this.features.setStyledFeatures(sfs);
	}

	/**
	 * 
	 * @param resultSet
	 * @param vc
	 */
	private void shiftGeomToQueryWindowDataRange(FeatureSet resultSet, VisContext vc) {
		List<StyledFeatureI> tmpsf = resultSet.getAllFeatures();
		for(int k=0; k<tmpsf.size();k++)
		{
			StyledFeature sf = (StyledFeature)tmpsf.get(k);
			JSDOGeometry jGeom = sf.getGeometry();
			JSDOGeometry jGeomShifted = null;
			if(jGeom.getSRID() == vc.getSrs().getSRID())
			{
				Rectangle2D qwin = vc.getQueryWindow();
				jGeomShifted = vc.getSrs().shift(jGeom, qwin);
			}
			if(jGeomShifted != null)
				sf.setGeometry(jGeomShifted);
			else
				sf.setGeometry(jGeom);
		}
	}

	/**
	 * Returns the number of features made available, and 0 when the window cannot be built or no
	 * feature set can be loaded; in both cases the delegate holds a null list.
	 */
	public int prepareData(Rectangle2D queryWin, VisContext vc) throws DataException {

		this.aborted = false;
		double xl = 0;
		double yl = 0;
		double xh = 0;
		double yh = 0;
		// A special window stands for full extent, so the bounds become infinite and every feature
		// qualifies.
		boolean fullextent = MapMaker.isSpecial(queryWin);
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
		List styledFeaturesVec = null;
		List styledFeaturesVec2 = null;

		// A query window SRID of 0 means none was given, so the master SRID is assumed.
		int qboxSrid = vc.getQueryWindowSrid();
		if(qboxSrid == 0)
			qboxSrid = vc.getMasterSRID();

		GeoRectangle geoQueryWin = new GeoRectangle(xl, yl, xh, yh, qboxSrid);
		geoQueryWin.transformTo(def.getSrid());
		if(geoQueryWin == null){
			return setStyledFeatures(styledFeaturesVec);
		}
		
		// Must be decided before pinAll runs, because getNewStyledFeatureInstance reads this flag
		// to choose between heat map points and plain features.
		def.isHeatMapTheme = ThemeUtils.isHeatMapTheme(def,vc);

		// The feature set lives on the definition, so pinAll only loads data when no earlier
		// request has already stored one.
		FeatureSet featureSet = def.getFeatureSet();
		if(featureSet == null)
		{
			pinAll(vc);
			featureSet = def.getFeatureSet();
		}
		// pinAll logs and swallows its failures, so a still-missing set is the only sign the load
		// did not happen.
		if(featureSet == null) {
			return setStyledFeatures(styledFeaturesVec);
		}

		// check if qwin is crosses IDL
		boolean hasQueryWin2 = validateQueryWindow(queryWin, vc);//note: queryMBR, queryMBR2 are set in validateQueryWindow()
		// The rectangle is overwritten with the first box from validateQueryWindow and tagged with
		// the master SRID, replacing the transformed full window.
		geoQueryWin.setRect(queryMBR[0],queryMBR[1], queryMBR[2], queryMBR[3], vc.getMasterSRID());
		//query the feature set using qwin
		BufferedFeatureSet resultSet = (BufferedFeatureSet)featureSet.anyInteract(geoQueryWin);
		if(resultSet != null){
			// correctly shift by query window mbr range
			shiftGeomToQueryWindowDataRange(resultSet, vc);
		}
		FeatureSet resultSet2 = null;
		if(hasQueryWin2){
			geoQueryWin.setRect(queryMBR2[0],queryMBR2[1], queryMBR2[2], queryMBR2[3], vc.getMasterSRID());
			resultSet2 = featureSet.anyInteract(geoQueryWin);
			// correctly shift by query window mbr range
			if(resultSet2 != null)
				shiftGeomToQueryWindowDataRange(resultSet2, vc);
		}

		// transform the results to the master SRS
		if(resultSet != null){
			resultSet.transformTo(vc.getMasterSRID());
		}
		if(hasQueryWin2 && resultSet2 != null)
			resultSet2.transformTo(vc.getMasterSRID());

		if(resultSet != null){
			styledFeaturesVec = resultSet.getAllFeatures();
		}
		if(hasQueryWin2 && resultSet2 != null){
			styledFeaturesVec2 = resultSet2.getAllFeatures();
		}
		// When only the second box found features its list is used alone; otherwise its features
		// are appended to the first list returned by getAllFeatures.
		if(styledFeaturesVec == null) { 
			if(styledFeaturesVec2 != null)
				styledFeaturesVec = styledFeaturesVec2; 
		}
		else {
			if(styledFeaturesVec2 != null)
				styledFeaturesVec.addAll(styledFeaturesVec2);
		}

		return setStyledFeatures(styledFeaturesVec);
	}

	/**
	 *  Make sure that query window passed in can be directly used in subsequent part of code
	 *  The code checks for IDL crossing (and splits the qwin if required) and stores
	 *  the resulting request MBRs
	 * @param rect
	 * @param vc
	 * @return true if the query window was split into two boxes
	 */
	private boolean validateQueryWindow(Rectangle2D rect, VisContext vc) {

		double xl = rect.getMinX();
		double xh = rect.getMaxX();
		double yl = rect.getMinY();
		double yh = rect.getMaxY();
		double[] inmbr = {xl, yl, xh, yh};
		double[] inmbrValid = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
		double[] inmbrValid2 = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};

		boolean hasQueryWin2 = SRS.splitQueryMBR(inmbr, inmbrValid, inmbrValid2, vc.getMasterSRID());
		log.finest("Original query window (" + inmbr[0] + "," + inmbr[1] + "," +inmbr[2] + "," +inmbr[3] + ") is adjusted to" +
			" (" + inmbrValid[0] + "," + inmbrValid[1] + " " + 
			inmbrValid[2] + ","+ inmbrValid[3] + ")");
		setRequestMBR(inmbrValid);
		if(hasQueryWin2){
			setRequestMBR2(inmbrValid2);
			log.finest("Query box2 is set to: (" + inmbrValid2[0] + "," + inmbrValid2[1] + " " + 
					inmbrValid2[2] + ","+ inmbrValid2[3] + ")");
		}
		return hasQueryWin2;
	}

	/**
	 * Runs the registered processors in the order they were added, each with the owner theme, the
	 * context and a null third argument; nothing happens when none are registered.
	 */
	public void postPreparation(VisContext vc) {

		if(p3List != null) {
			for(int i=0; i<p3List.size(); i++) {
				PPPInterface ppp = p3List.get(i);
				ppp.process(this.owner, vc, null);
			}
		}
	}

	public StyledFeatureI getStyledFeature(int idx)
	{
		if (features != null)
			return features.getStyledFeature(idx);
		return null;
	}

	public double[] getDataMBR()
	{
		if(this.features == null)
			return null;
		return this.features.getDataMBR();
	}

	public StyledFeatureI[] getStyledFeatures() {
		if (features != null) 
			return features.getStyledFeatures();
		return null;
	}

	public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name) {
		if (features != null) 
			return features.getSelectedFeaturesAsTheme(window, name);
		return null;
	}

	public StyledFeatureI[] getSelectedFeatures(Rectangle2D bounds) {

		if (features != null) 
			return features.getSelectedFeatures(bounds);
		return null;
	}

	/**
	 * Callers must check for null: an unavailable connection or any exception is reported through
	 * vc.processDataError and null is returned, unless processDataError itself throws.
	 */
	public Connection getDBConnection(VisContext vc) throws DataException {

		Connection conn = null;
		try {
			conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);		
			if (conn != null)
				return conn;
			else {
				vc.processDataError(null, log, 
				   "Cannot obtain connection for data source: "+def.getDataSourceName()+". Max connection limit reached?");
				return null;
			}
		} catch (Exception ex) {
			vc.processDataError(ex, log, "Exception when obtaining connection for data source: "+def.getDataSourceName());
			return null;
		}
	}

	/**
	 * Writes the converted boxes into qmbr and qmbr2 in place. Full extent means an infinite scale
	 * plus a first ordinate that is NaN or infinite. In that case nothing is converted and true is
	 * returned with qmbr untouched. A failed first conversion is reported and returns false, while
	 * a failed second one only logs a warning and leaves qmbr2 as it was.
	 */
	private boolean transformQueryMBRFromMasterToNative(double[] inmbrValid, double[] inmbrValid2, double[] qmbr, double[] qmbr2, 
			Connection conn, VisContext vc, boolean hasQueryWin2)  throws DataException
	{
		
		double masterScale = vc.getCurrentScale();
		// if the scale is full extent, conversion shd not be needed
		boolean isFullExt = ((masterScale == Double.POSITIVE_INFINITY || masterScale == Double.NEGATIVE_INFINITY) && 
				(Double.isNaN(inmbrValid[0]) || inmbrValid[0] == Double.NEGATIVE_INFINITY || inmbrValid[0] == Double.POSITIVE_INFINITY));

		if(!isFullExt){
			double[] outmbr = Util.convertMBR(inmbrValid, vc.getMasterSRID() , def.getSrid(), conn);
			if(outmbr != null){
				for(int k=0; k<4; k++)
					qmbr[k] = outmbr[k];
				log.finest("Transformed query box:[" + qmbr[0] + "," + qmbr[1] + " " + qmbr[2] + "," + qmbr[3] + "]");

				double[] outmbr2 = null;
				if(hasQueryWin2){
					outmbr2 = Util.convertMBR(inmbrValid2, vc.getMasterSRID(), def.getSrid(), conn);
					if(outmbr2 != null){
						for(int k=0; k<4; k++)
							qmbr2[k] = outmbr2[k];
						log.finest("Transformed query box2:[" + qmbr2[0] + "," + qmbr2[1] + " " + qmbr2[2] + "," + qmbr2[3] + "]");
					}else
						log.warning("Error in converting query MBR2");
				}
			}else{
				vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01024"));
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins two boxes into one, using the width of qmbr2 and the y range of qmbr1 only. For
	 * example, qmbr1 = [170,-10,180,10] and qmbr2 = [-180,-10,-170,10] give [170,-10,190,10],
	 * because 170 > -170. Swapping them gives [-190,-10,-170,10]. When qmbr1 is null or starts
	 * with NaN, mbr is left as passed in.
	 */
	private void mergeReqMBRs(double[] qmbr1, double[] qmbr2, double[] mbr)
	{
		if(qmbr1 != null && !Double.isNaN(qmbr1[0])){
			mbr[1] = qmbr1[1];
			mbr[3] = qmbr1[3];
			if(qmbr2 != null && !Double.isNaN(qmbr2[0])){
				// union two MBRs
				if(qmbr1[0] > qmbr2[2]){	// qmbr1 starts after qmbr2 ends
					mbr[0] = qmbr1[0];
					mbr[2] = qmbr1[2] + (qmbr2[2] - qmbr2[0]); // add mbr2 width to qmbr1
				}else{	// qmbr2 starts after qmbr1
					mbr[0] = qmbr1[0] - (qmbr2[2] - qmbr2[0]);	// extend qmbr1 to the left by mbr2 width
					mbr[2] = qmbr1[2];
				}
			}else{
				// only one request box
				mbr[0] = qmbr1[0];
				mbr[2] = qmbr1[2];
			}
		}else{
			// something is wrong, just return
			log.finest("Error in qmbr1: request window not properly specified. ");
		}
	}

	/**
	 * Checks whether the current scale is within the theme's render scale limits,
	 * and disables labels if it is outside the label scale limits.
	 * @return false if the theme should not be rendered
	 */
	private boolean checkThemeScale(double xi, double yi, double xf, double yf,
			double[] qmbr1, double[] qmbr2, Connection conn, VisContext vc, boolean hasQueryWin2) throws DataException{
		double xl, yl, xh, yh; 

		if(hasQueryWin2){
			double[] tmpmbr = new double[4];
			mergeReqMBRs(qmbr1, qmbr2, tmpmbr);
			xl = tmpmbr[0];  yl = tmpmbr[1]; xh = tmpmbr[2]; yh = tmpmbr[3];
		}else{
			xl = qmbr1[0];  yl = qmbr1[1]; xh = qmbr1[2]; yh = qmbr1[3];
		}
		// Get mapping between user coord and map path coord
		SRSCache sc = DSManager.getSRSCache(def.getDataSourceName());
		SRS srs = sc.get(def.getSrid());
		// First, get user unit ordinate range (y) and actual data range (y)
		double factor = Math.abs(yh - yl) / Math.abs(yf - yi);
		double masterScale = vc.getCurrentScale();
		log.finer("[Master scale] "+masterScale+" [Theme scale factor] "+factor);
		
		// Multiply by factor to get to theme level user coord
		double scale = masterScale *  factor;
		
		// get center point in request window in case we are dealing with ratio scale
		if ("RATIO".equals(getTheme().getScaleType()))
		{
			double centerx, centery;
			// With differing positive SRIDs, the ratio scale is taken in the master SRS at the
			// centre of the original window, with factor 1. The compared value then starts from
			// the master scale itself.
			if(vc.getMasterSRID() >0 && def.getSrid() > 0 &&  def.getSrid() != vc.getMasterSRID())
			{	
			//if theme srid is different from master srid ;
			//use theme unit ordinate range and scale to calculate ratio scale
			//use the center of the original request mbr before conversion
				srs = sc.get(vc.getMasterSRID());
				centerx = (xi + xf)/2.0;
				centery = (yi + yf)/2.0;
				factor = 1;
			}
			else { // if theme srid and master srid are the same
				centerx = (xl + xh)/2.0;
				centery = (yl + yh)/2.0;
			}
			
			// tile and feature info requests on a geodetic SRS use the origin as center
			if ((vc.isTileRequest() || vc.isGetFeatureInfoRequest())&& srs != null && srs.isGeodetic())
			{
				centerx = 0.0;
				centery = 0.0;
			}
			if(srs == null){
				vc.processDataError(null, log, RSBundle.getMsg("MAPVIEWER-01025"));
				return false;
			}
			// Rounded to a whole number before the render and label limits are compared.
			scale = Math.round(srs.getRatioScale(masterScale * factor, new Point2D.Double(centerx, centery)));
			log.finer("Ratio scale to compare: " + scale);
		}

		if (!getTheme().withinRenderScaleLimits(scale))
		{
			log.finer("Scale definition for theme " + getTheme().getName() + " is out of range.");
			return false;
		}

		// This only turns labels off on the owner theme; nothing here turns them back on for a
		// later request.
		if (!getTheme().withinLabelScaleLimits(scale))
		{
			log.finer("Label Scale definition for theme " + getTheme().getName() + " is out of range. Labels will not be rendered.");
			getTheme().setShowLabels(false);
		}
		return true;
	}

	/**
	 * With transformSRid, the group is named per master SRID and created through the definition
	 * when missing, unless caching mode is 3. That path returns null if creation fails. The
	 * CacheMgr2 group is then created unpinned when absent, so in mode 3 the result may be null.
	 */
	CacheGroup getOrCreateCacheGroup(boolean transformSRid, VisContext vc)
	{
		String cacheGroupName = def.getCacheGroupName();
		if(transformSRid)
		{
			cacheGroupName = def.getCacheGroupName(vc.getMasterSRID());
			// caching mode 3: no caching
			if(cacheGroupName == null && def.cachingMode != 3)
			{
				if(!def.createCacheGroup(vc.getMasterSRID()))
				{
					log.severe("Could not create Cache group for SRid = " + vc.getMasterSRID() );
					return null;
				}
				cacheGroupName = def.getCacheGroupName(vc.getMasterSRID());
			}
		}

		CacheGroup cg = CacheMgr2.getGroup(def.getCacheSubRegionName(), cacheGroupName);
		if(cg == null && def.getCachingMode() != 3)
		{
			CacheMgr2.createGeomGroup(def.getCacheSubRegionName(), cacheGroupName, 0, false);
			cg = CacheMgr2.getGroup(def.getCacheSubRegionName(), cacheGroupName);
		}
		return cg;
	}

	/**
	 * Loads once per definition and returns early when a feature set exists, a name is blank or
	 * the catalog returns no map. The map must carry an Integer "srs" and a "features" list of
	 * maps. Any exception, including a wrong cast, is logged as a warning and swallowed, leaving
	 * no feature set.
	 */
	public void pinAll(VisContext vc) {

		try {

			if(def != null && def.getFeatureSet() != null) {
				return;
			}

			String dsname = def.getDataSourceName();
			if(dsname == null || dsname.trim().length()==0)
				return;

			CatalogDataSource cds = (CatalogDataSource)DSManager.get(dsname);
			String themename = def.getName();
			if (themename == null || themename.trim().length()==0)
				return;

			Map<String, Object> wholeObjMap = cds.getGeoJsonData(themename, null);
			long t1 = System.currentTimeMillis();

			
			if(wholeObjMap == null)
				return;
			
			int srid = (Integer)wholeObjMap.get("srs");
			ArrayList<Object> features = (ArrayList<Object>)wholeObjMap.get("features");
			// Capacity gets 10% headroom: 1000 features give 1100.
			FeatureSet featureSet = new BufferedFeatureSet(features.size()+(int)(features.size()*0.1));
			
			buildRenderingRuleHash();
			
			// get styling rule from this theme.

			String styName = null;
			String labelCol = null;
			String labelFunc = null;
			String labelStyleName = null;
			// Only the first styling rule's feature style, label column and label style are
			// applied, and they go to every feature.
			StylingRule[] sr = this.def.getStylingRules();
			if (sr != null && sr.length > 0) {
				styName = sr[0].getFeatureStyleName();
				labelCol = sr[0].getLabelColumn();
				labelFunc = sr[0].getLabelFunction();
				labelStyleName = sr[0].getLabelStyleName();
			}

			Field[] iAttrs = this.def.getIdentifiableColumns();

		    boolean csTransform = false;
			for(int i=0;i<features.size();i++)
			{
				JSDOGeometry jGeom = null;
				Map<String, Object> featureObj = (Map<String, Object>)features.get(i);
				// Entries without a map, a geometry or a convertible geometry are skipped without
				// notice; a missing "_id" leaves the feature ID null.
				if(featureObj == null) continue;
				String strKey = null;
				if (featureObj.get("_id") != null) {
					strKey = featureObj.get("_id").toString();
				}
				
				Map<String, Object>   geomObj = (Map<String, Object>) featureObj.get("geometry");
				if(geomObj == null) continue;
				
				jGeom = GeoJson2GeometryUtils.JsonToSDOGeometry(geomObj,srid);
				if(jGeom == null) continue;

				Map<String, Object>   propertiesObj = (Map<String, Object>) featureObj.get("properties");
				String curLabel = null;

				Field[] myIAttrs = null;
				// Each feature gets its own array of new Field objects. When the feature has no
				// properties, the array stays filled with nulls.
				if(iAttrs != null && iAttrs.length > 0) {
					myIAttrs = new Field[iAttrs.length];
				}
				String strValue = null;
				if (propertiesObj != null) {
					if (labelCol != null) {
						curLabel = (String)propertiesObj.get(labelCol);
					}
					if (iAttrs != null) {
						for (int k =0; k<iAttrs.length; k++) {
							// Property values are cast to String, so a value of another type ends
							// the whole load through the outer catch.
							strValue = (String)propertiesObj.get(iAttrs[k].getName());
							Field field = new Field(strValue);
							myIAttrs[k] = field;
							field.setName(iAttrs[k].getName());
							field.setDisplayName(iAttrs[k].getDisplayName());
						}
					}
				}
				
				ArrayList<Object>   labelBoxList = (ArrayList<Object>) featureObj.get("label_box");
			
				StyledFeatureI sf = this.getNewStyledFeatureInstance();
				boolean SIMPLE_SHAPES = this.owner.getDecorator().isSimplifiedShapes() ;
				sf.setShapeSimplified(SIMPLE_SHAPES);
				sf.setID(strKey);
				sf.setGeometry(jGeom);
				sf.setDataSource(def.getDataSourceName());
				sf.setThemeName(def.getName());
				sf.setFeatureStyleName(styName);
				// Label and label style are set only for a label that is not blank.
				if (curLabel != null && curLabel.trim().length() > 0)
				{
					sf.setLabel(curLabel);
					sf.setLabelStyleName(labelStyleName);
				}
				if(myIAttrs != null)
					sf.setIdentifiableAttributes(myIAttrs);

				featureSet.add(sf);
			}
			long t2 = System.currentTimeMillis();
			// The index is built after all adds and before the set is published on the definition,
			// so anyInteract in prepareData queries a complete index.
			featureSet.updateIndex();
			this.def.setFeatureSet(featureSet);
			long t3 = System.currentTimeMillis();
			log.finest("Loading " + features.size() + " features in " + (t2-t1) + " milliseconds");
			log.finest("Indexing " + features.size() + " features in " + (t3-t2) + " milliseconds");
		} catch (Exception e){
			log.warning(e.getMessage());
		}
	}
	
	

	public void destroy() {
		if (this.features != null) {
			this.features.destroy();
		}
		this.features = null;
	}

	/**
	 * Errors from cancelling are logged and not rethrown.
	 */
	public void abort() {
		this.aborted = true;
		try {
			if (stmt != null) stmt.cancel();
		} catch (Exception e) {
			log.warning(e.getMessage());
		}
	}

	public List fetchFeatures(SpatialOp op, VisContext vc, boolean highlight) throws Exception {
		return new ArrayList();
	}

	protected JSDOGeometry loadGeom(ResultSet rs, boolean unpickler, boolean isOracleDB, int nextColumnToRead) throws Exception
	{
		if(isOracleDB)
			return JDBCUtil.loadGeometry(rs, nextColumnToRead, unpickler);
		else
			return JDBCUtil.loadGeometryFromJavaDB(rs, nextColumnToRead);
	}

	/**
	 * Load a geometry object from the cache or from the result set
	 * @param rs
	 * @param unpickler
	 * @param cacheKey
	 * @return
	 * @throws Exception
	 */

	protected JSDOGeometry loadGeom(CacheGroup cg, ResultSet rs, String cacheKey, boolean unpickler, boolean isOracleDB, int nextColumnToRead) throws Exception{
		JSDOGeometry geom = null;

		// caching mode 3: no caching
		if(def.getCachingMode() == 3||
				cg == null || this.getTheme().getDecorator().getWorkspaceName() != null)
			geom = loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
		else
		{
			if(cacheKey != null)
				geom = (JSDOGeometry)cg.get(cacheKey);
			if(geom == null)
			{
				geom = loadGeom(rs, unpickler, isOracleDB, nextColumnToRead);
				if(geom != null && cacheKey != null)
					cg.put(cacheKey, geom, geom.getSize());
			}
		}
		return geom;
	}

	/**
	 * Reads JDBC columns nextCol through totalCol inclusive as fields. Each identifiable column is
	 * matched case-insensitively, also after removing spaces, '|' and apostrophes, so "Pop Total"
	 * matches "POPTOTAL". A matched field takes the display name and leaves the renderable list
	 * unless a styling rule uses it. Unmatched identifiable slots stay null.
	 */
	public void loadAttributeData(ResultSet rs, StyledFeatureI sf, int totalCol, ResultSetMetaData meta, int nextCol) throws SQLException, IOException
	{

		Vector v = new Vector(totalCol-6-def.getNumKeyColumns());
		for (int i = nextCol; i < totalCol+1; i++) {
			Field field = null;

			String name = meta.getColumnName(i);
			int sqlType = meta.getColumnType(i);
			field = Util.getFieldFromResultSet(sqlType,rs,i);
			field.setName(name);
			v.add(field);
		}
		Field[] iAttrs = def.getIdentifiableColumns();
		if(iAttrs == null)
		{
			sf.setRenderableAttributes((Field[])v.toArray(new Field[v.size()]));
		}
		else
		{
			Field[] myIAttrs = new Field[iAttrs.length];

			for(int i=0;i<iAttrs.length;i++)
			{
				Field iAttr = iAttrs[i];
				String name = iAttr.getName();
				int c = 0;

				while(c<v.size()) {
					Field ca = (Field)v.get(c);
					String tn = ca.getName();
					if(!name.equalsIgnoreCase(tn)&&
							!name.replaceAll("[ |']","").equalsIgnoreCase(tn.replaceAll("[ |']","")))
					{
						c++;
						continue;
					}
					myIAttrs[i] = ca;
					ca.setDisplayName(iAttr.getDisplayName());
					if(!this.columnDefinedInStylingRules(iAttr.getName()))
					{
						v.remove(c);
					}
					break;
				}
			}
			sf.setIdentifiableAttributes(myIAttrs);
			// Renderable attributes are set only when some fields remain, so a feature whose
			// columns were all identifiable keeps its previous renderable attributes.
			if(v.size() > 0)
			{
				sf.setRenderableAttributes((Field[])v.toArray(new Field[v.size()]));
			}
		}
	}

	/**
	 * Reads the label at nextCol and its style name at nextCol+1. An empty label becomes null, and
	 * a translation is looked up only for a non-null label with a bundle.
	 */
	protected void loadLabel(ResultSet rs, StyledFeatureI sf, ResultSetMetaData meta, 
			ResourceBundle resourceBundle, int nextCol) throws SQLException {
		String label = rs.getString(nextCol);
		if(label != null && label.length() == 0)
			label = null;
		sf.setLabel(label);
		sf.setLabelStyleName(rs.getString(nextCol+1));
		if(label != null && resourceBundle != null) {
			sf.setTranslatedLabel(I18nUtil.getTranslation(label, resourceBundle));
		}
	}


	/**
	 * Does nothing when the definition's SRID cache already holds this SRID. The name combines
	 * base table, geometry column, SRID and data source, and the group is pinned only in caching
	 * mode 2. The name is recorded even when creation throws, so the SRID is not retried.
	 */
	public void createCacheGroup(int SRid)
	{
		Integer id = new Integer(SRid);
		if(this.def.getSRidCache().get(id) != null)
		{
			log.info("Cache group for SRid " + SRid + " already exists.");
			return;
		}
		else
		{
			log.finer("Creating a cache group for SRID: "+SRid);
			String cacheGroupName = def.getBaseTable()+"_"+def.getGeomColumn()+"_"+ SRid+"_PDT_GEOM#"+def.getDataSourceName();
			log.finer("Cache group: "+cacheGroupName);
			// caching mode 2: pin all
			boolean pinned = (def.getCachingMode() == 2);

			try {
				CacheMgr2.createGeomGroup(def.getCacheSubRegionName(), 
					cacheGroupName, 0, pinned);
			} catch (Exception e) {
				log.log(Level.SEVERE, "error creating geom cache group.", e);
			}
			def.getSRidCache().put(id, cacheGroupName);
		}
	}

	/**
	 * Returns the number of features handed to the new delegate, and 0 for a null list.
	 */
	public int setStyledFeatures(List styledFeaturesVec) {
		this.features = new LocalThemeDataProducer(owner);
		features.setBackupNeeded(false);
		features.setStyledFeatures(styledFeaturesVec);
		return styledFeaturesVec != null? styledFeaturesVec.size():0;
	}

	/**
	 * Matches col case-insensitively against the attribute columns of every rule; it is false when
	 * there are no rules.
	 */
	protected boolean columnDefinedInStylingRules(String col)
	{
		StylingRule[] rules = def.getStylingRules();
		if(rules == null)
			return false;
		for(int i=0;i<rules.length;i++)
		{
			String[] columns = rules[i].getAttributeColumnsAsArray();
			if(columns != null)
				for(int j=0; j<columns.length; j++)
					if(col.equalsIgnoreCase(columns[j]))
						return true;
		}
		return false;
	}



	public void setBindingParameters(Object[] bindingParams)
	{
		bindingParameters = bindingParams;
	}

	public Object[] getBindingParameters()
	{
		return bindingParameters;
	}


	public StyledFeatureI getNewStyledFeatureInstance() {
		return def.isHeatMapTheme? new HMPointFeature(): new StyledFeature();
	}

	/**
	 * The first call starts a zero-size rectangle at the first corner. A four-entry array supplies
	 * the second corner from indexes 2 and 3; any other length reads indexes 3 and 4, so it needs
	 * at least five entries.
	 */
	private void extendMbr(double[] mbr)
	{
		if(mDataExtent == null)
			mDataExtent = new Rectangle2D.Double(mbr[0],mbr[1], 0, 0);
		else
			mDataExtent.add(mbr[0], mbr[1]);
		if(mbr.length == 4)
			mDataExtent.add(mbr[2],mbr[3]);
		else
			mDataExtent.add(mbr[3],mbr[4]);
	}

	/**
	 * Keys combine the upper-cased style name and the rule index, so style "Parks" in rule 2 gives
	 * "PARKS#2". Rules lacking a style or rendering rules are left out, and null is returned when
	 * nothing qualifies.
	 */
	private Hashtable buildRenderingRuleHash()
	{
		// No styling rule ?
		if(this.def.getStylingRules() == null)
			return null;
		StylingRule[] srules = this.def.getStylingRules();
		if(srules.length == 0)
			return null;
		Hashtable rhash = new Hashtable();
		for(int i=0;i<srules.length;i++)
		{
			String style = srules[i].getFeatureStyleName();
			RenderingRule[] rrule = srules[i].getRenderingRules();
			if(style != null && rrule != null)
				rhash.put(style.toUpperCase()+"#"+i,rrule);
		}
		if(rhash.size()==0)
			return null;
		return rhash;
	}


	/**
	 * To be overridden by sub classes
	 * @param featVector
	 */
	protected void loadNewFeatures(List featVector) {}

	/**
	 * To be overridden by sub classes
	 * @param mbr
	 * @param featVector
	 */
	protected void loadEditFeatures(Rectangle2D mbr, List featVector) {}

	/**
	 * The list is created on first add; adding the same processor twice makes it run twice.
	 */
	public void addP3(PPPInterface p3)
	{
		if(p3List == null)
			p3List = new ArrayList<PPPInterface>(5);
		p3List.add(p3);
	}

	public List<PPPInterface> getP3List()
	{
		return p3List;
	}

	/**
	 * Matches by identity, and sets the list back to null once it is empty, so getP3List then
	 * returns null instead of an empty list.
	 */
	public void removeP3(PPPInterface p3)
	{
		if(this.p3List != null)
		{
			for(int i=0; i<p3List.size(); i++)
			{
				PPPInterface pi = p3List.get(i);
				if(pi == p3)
					p3List.remove(i--);
			}
			if(p3List.size() == 0)
				p3List = null;
		}
	}

	public void removeAllP3s()
	{
		if(this.p3List != null)
		{
			this.p3List.clear();
			p3List = null;
		}
	}
	/**
	 * Loads only when the definition has no tree, using a fresh context whose master SRID is the
	 * theme SRID. pinAll catches its own exceptions, so false comes back only for throwables other
	 * than Exception.
	 */
	protected boolean pinAllFeatures()
	{
		if(def.getTree() == null)
		{
			try
			{
				VisContext vc1 = new VisContext();
				vc1.setMasterSRID(def.getSrid());
				this.pinAll(vc1);
			}
			catch(Throwable e)
			{
				log.severe(e.getMessage());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Copies the first four values into the existing array; mbr must hold at least four entries,
	 * and getRequestMBR returns that same array, which later calls overwrite.
	 */
	public void setRequestMBR(double[] mbr)
	{
		for(int k=0; k<4;k++)
		queryMBR[k]=mbr[k];
	}
	
	public void setRequestMBR2(double[] mbr2)
	{
		for(int k=0; k<4;k++)
		queryMBR2[k]=mbr2[k];
	}
	public double[] getRequestMBR()
	{
		return queryMBR;
	}
	public double[] getRequestMBR2()
	{
		return queryMBR2;
	}
}
