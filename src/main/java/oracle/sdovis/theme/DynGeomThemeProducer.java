/*
 * Loads the features of a theme whose data comes from a SQL query. prepareData opens a connection
 * from the theme's data source and switches to a version workspace if one is set. It then splits
 * the request window into one or two boxes, and for each box rewrites the query with scale checks,
 * an SRID transform or a spatial filter before running it. Each row becomes a styled feature: its
 * geometry comes from a geometry column or from x/y columns, is rotated, shifted and projected for
 * the view, and carries label, key and attribute fields. The list is handed to a
 * LocalThemeDataProducer, to which every later feature query delegates. The running statement and
 * the aborted flag are fields, so abort can stop a load in progress.
 */
package oracle.sdovis.theme;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import oracle.mapviewer.share.AnnotationTextMetadata;
import oracle.mapviewer.share.ArrayParameter;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.SizeDefinition;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DataException;
import oracle.sdovis.HMPointFeature;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.Proj;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.text.AnnotationText;
import oracle.sdovis.text.AnnotationTextElement;
import oracle.sdovis.text.jaxb.TextAttributesType;
import oracle.sdovis.util.JDBCUtil;
import oracle.sdovis.util.TopThemeQueries;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 The DynGeomThemeProducer class for supporting a dynamic geometry theme
 */

public class DynGeomThemeProducer implements ThemeDataProducer {

	private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
	/**
	 * Theme whose definition drives the query. Its decorator supplies workspace, limit and shape
	 * options.
	 */
	protected Theme owner;
	private DynGeomThemeDefinition def;
	/**
	 * Holds the loaded features for all read methods. It stays null until setStyledFeatures runs,
	 * and prepareData only calls that when at least one feature was loaded.
	 */
	LocalThemeDataProducer features;
	/**
	 * Filled by rewriteQuery just before it calls getFilter, which reads it to decide whether the
	 * min_resolution filter parameter may be used.
	 */
	String dbVersion = null;
	/**
	 * Pixel width and height of the device window. Double.MIN_VALUE means not yet captured, and
	 * getFilter then leaves out the min_resolution parameter.
	 */
	double viewResX = Double.MIN_VALUE;
	double viewResY = Double.MIN_VALUE;
	/**
	 * Values bound in order to the query's ? placeholders, starting at index 1. They are bound
	 * both for the main query and for the column-name probe in rewriteQuery.
	 */
	private Object[] bindingParameters = null;
	/**
	 * Statement of the load in progress, kept in a field so abort() can cancel it. The finally
	 * block of loadFeaturesInAdjustedMBR closes it.
	 */
	private PreparedStatement stmt = null;
	/**
	 * Set by abort(), cleared at the start of prepareData and checked before each row is read.
	 * When set, prepareData discards whatever was loaded.
	 */
	private volatile boolean aborted = false;
	/**
	 * Adjusted request boxes as xmin, ymin, xmax, ymax. They hold NaN until prepareData copies the
	 * boxes in. The second box is only written when the window split yields one.
	 */
	private double queryMBR[] = { java.lang.Double.NaN,
			java.lang.Double.NaN, java.lang.Double.NaN, java.lang.Double.NaN };
	private double queryMBR2[] = { java.lang.Double.NaN,
			java.lang.Double.NaN, java.lang.Double.NaN, java.lang.Double.NaN };

	/**
	 * Feature limit from the decorator; zero or negative means no limit. The counter below is an
	 * instance field so the limit covers the total over both boxes of one prepareData call.
	 */
	private long maxFeaturesToBePrepared = -1;
	private long loadedFeaturesInAdjustedMBR = 0;
	/**
	 * Number of loaded features between calls to Thread.yield in the row loop.
	 */
	private final static int YIELD_COUNT = 20;

	private DynGeomThemeProducer() {
	}

	/**
	 * The cast fails with ClassCastException when the theme's definition isn't a
	 * DynGeomThemeDefinition.
	 */
	public DynGeomThemeProducer(Theme t) {
		this.owner = t;
		this.def = (DynGeomThemeDefinition) t.getDefinition();

	}

	/**
	 * Same as the one-argument constructor, but also stores the values to bind to the query's
	 * placeholders.
	 */
	public DynGeomThemeProducer(Theme t, Object[] bindingParams) {
		this.owner = t;
		this.def = (DynGeomThemeDefinition) t.getDefinition();
		this.bindingParameters = bindingParams;

	}

	@Override
	public Theme getTheme() {
		return this.owner;
	}

	/**
	 * These read methods delegate to the loaded features. Before a successful load they return 0
	 * or null.
	 */
	@Override
	public int size() {
		return features != null ? features.size() : 0;
	}

	@Override
	public StyledFeatureI getStyledFeature(int idx) {
		if (features == null)
			return null;
		return features.getStyledFeature(idx);
	}

	@Override
	public double[] getDataMBR() {
		if (features == null)
			return null;
		return features.getDataMBR();
	}

	@Override
	public StyledFeatureI[] getStyledFeatures() {
		if (features == null)
			return null;
		return features.getStyledFeatures();
	}

	@Override
	public LocalTheme getSelectedFeaturesAsTheme(Rectangle2D window, String name) {
		if (features == null)
			return null;
		return features.getSelectedFeaturesAsTheme(window, name);
	}

	@Override
	public StyledFeatureI[] getSelectedFeatures(Rectangle2D window) {
		if (features == null)
			return null;
		return features.getSelectedFeatures(window);
	}

	/**
	 * Replaces any earlier delegate with a fresh LocalThemeDataProducer holding only the given
	 * features.
	 */
	@Override
	public void setStyledFeatures(StyledFeatureI[] sfs) {
		features = new LocalThemeDataProducer(getTheme());
		features.setStyledFeatures(sfs);
	}

	public void setStyledFeatures(ArrayList sfs) {
		features = new LocalThemeDataProducer(getTheme());
		features.setStyledFeatures(sfs);
	}

	/**
	 * Gets a connection for the definition's data source. When none is available, or obtaining one
	 * throws, it reports through vc.processDataError and returns null if that call returns.
	 * prepareData then loads nothing.
	 */
	public Connection getDBConnection(VisContext vc) throws DataException {
		Connection conn = null;
		try {
			conn = DSUtil.getDBConnection(def.getDataSourceName(), vc);
			if (conn != null) {
				return conn;
			}

			vc.processDataError(null, log, "Cannot obtain connection for data source: "
					+ def.getDataSourceName()
					+ ". Max connection limit reached?");
			return null;
		} catch (Exception ex) {
			vc.processDataError(ex, log,
					"Exception when obtaining connection for data source: "
							+ def.getDataSourceName());
			return null;
		}
	}

	/**
	 * Picks one positioning mode from the decorator in priority order: workspace date, then saved
	 * point, then the plain workspace. It does nothing when no workspace name is set. Any failure
	 * is logged and rethrown as a DataException naming the workspace and its date or saved point.
	 */
	void gotoWorkspace(Connection conn) throws DataException {
		try {
			if (getTheme().getDecorator().getWorkspaceName() != null) {
				if (getTheme().getDecorator().getWorkspaceDate() != null) {
					Util.gotoWorkspaceDate(conn, getTheme().getDecorator()
							.getWorkspaceName(), getTheme().getDecorator()
							.getWorkspaceDate(), getTheme().getDecorator()
							.getWorkspaceDateFormat(), getTheme()
							.getDecorator().getWorkspaceDateNlsParam(),
							getTheme().getDecorator()
									.isWorkspaceDateTsWtz());
				} else if (getTheme().getDecorator()
						.getWorkspaceSavedPoint() != null) {
					Util.gotoWorkspaceSavedPoint(conn, getTheme().getDecorator()
							.getWorkspaceName(), getTheme().getDecorator()
							.getWorkspaceSavedPoint());
				} else {
					Util.gotoWorkspace(conn, getTheme().getDecorator()
							.getWorkspaceName());
				}
			}

		} catch (Exception e) {
			String err = "Cannot go to workspace "
					+ getTheme().getDecorator().getWorkspaceName();
			if (getTheme().getDecorator().getWorkspaceDate() != null)
				err += ", Date "
						+ getTheme().getDecorator().getWorkspaceDate();
			else if (getTheme().getDecorator()
					.getWorkspaceSavedPoint() != null)
				err += ", Saved Point "
						+ getTheme().getDecorator()
								.getWorkspaceSavedPoint();
			log.log(Level.SEVERE, err, e);
			throw new DataException(err);
		}
	}

	/**
	 * Runs the rewritten query for one adjusted window and turns each row into a styled feature.
	 * It returns null when the query can't be built, required columns are missing or annotation
	 * metadata can't be loaded. prepareData treats null as "nothing to draw". Errors become
	 * DataException, and the result set and statement are always closed.
	 */
	private ArrayList loadFeaturesInAdjustedMBR(Rectangle2D queryWin,
			Connection conn, VisContext vc, boolean isOracleDB)
			throws DataException {
		ArrayList styledFeatureList = new ArrayList(1000);
		ResultSet rs = null;
		int cnt = 0;
		long t1 = System.currentTimeMillis();
		try {

			// generate filter predicate query
			Proj proj = vc.getProjection();
			// rewriteQuery returns null when the theme is outside its render scale range, SRID
			// conversion of the window fails, or ratio scale mode has no SRS. The method then
			// returns null before anything is executed.
			String query = rewriteQuery(conn, queryWin, vc, isOracleDB);
			if (query == null)
				return null;

			log.finer("[DynGeomTheme] rewritten query:  " + query);
			// Stored in the field rather than a local so abort() can cancel it while executeQuery
			// or the fetch loop runs.
			stmt = conn.prepareStatement(query);

			// set binding parameters
			if (bindingParameters != null) {
				// Placeholders are numbered from 1, so element i of the array binds to parameter i
				// + 1.
				for (int i = 0; i < bindingParameters.length; i++)
					setBindingVariable(conn, stmt, bindingParameters[i], i + 1);
			}

			// set fetch size
			int fetchsize = owner.getFetchSize();
			stmt.setFetchSize(fetchsize);
			log.finer("Fetch size: " + stmt.getFetchSize());

			// execute query
			long t3 = System.currentTimeMillis();
			rs = stmt.executeQuery();
			long t4 = System.currentTimeMillis();
			ResultSetMetaData meta = rs.getMetaData();

			boolean hasAttributes = false;
			int geomCol = 0, labelCol = 0, keyCol = 0;
			int totalColCount = meta.getColumnCount();
			int i, xCol = 0, yCol = 0;
			boolean applyRotation = false, isAnnoTextLabel = false;
			Field[] iAttrs = def.getIdentifiableColumns();

			// looks for geometry column
			String sqlType;
			// One pass over the result columns finds the geometry, label, key and x/y column
			// positions. A position of 0 means the column is absent, because JDBC positions start
			// at 1.
			int k = 0;
			for (i = 0; i < totalColCount; i++) {
				// With no spatial column configured, or configured as the text "null", the
				// geometry column is found by SQL type name. Later matches overwrite earlier ones,
				// so the last SDO_GEOMETRY column wins. XY themes skip this search.
				if (def.getSpatialColumn() == null
						|| def.getSpatialColumn().length() <= 0
						|| def.getSpatialColumn().equals("null")) {
					if (isXYjdbc())
						;
					else {
						sqlType = meta.getColumnTypeName(i + 1);
						log.finest("sqlType=" + sqlType);
						if (sqlType.indexOf("SDO_GEOMETRY") >= 0)
							geomCol = i + 1;
					}
				} else {
					if (meta.getColumnName(i + 1).equalsIgnoreCase(
							def.getSpatialColumn()))
						geomCol = i + 1;
				}
				if (def.getLabelColumn() != null
						&& meta.getColumnName(i + 1).equalsIgnoreCase(
								def.getLabelColumn())) {
					labelCol = i + 1;
					sqlType = meta.getColumnTypeName(i + 1);
					// A label column of type ST_ANNOTATION_TEXT is read as structured annotation
					// text instead of a plain string.
					if (sqlType.indexOf("ST_ANNOTATION_TEXT") >= 0) {
						// label column is annotation text
						isAnnoTextLabel = true;
					}
				}
				if (def.getKeyColumn() != null
						&& meta.getColumnName(i + 1).equalsIgnoreCase(
								def.getKeyColumn())) {
					keyCol = i + 1;
				}
				if (def.getPointXColumn() != null
						&& (meta.getColumnName(i + 1).equalsIgnoreCase(
								def.getPointXColumn()))) {
					xCol = i + 1;
				}
				if (def.getPointYColumn() != null
						&& meta.getColumnName(i + 1).equalsIgnoreCase(
								def.getPointYColumn())) {
					yCol = i + 1;
				}
			}

			// A feature needs either a geometry column or both x and y columns. Otherwise the
			// error is reported and nothing is loaded.
			if (geomCol == 0 && (xCol == 0 || yCol == 0)) {
				vc.processDataError(null, log,
						RSBundle.getMsg("MAPVIEWER-01029") + " ["
								+ getTheme().getName() + "].");
				return null;
			}
			// A theme configured with x/y columns must find both in the result, even if a geometry
			// column is also present.
			if (isXYjdbc()) {
				if (xCol == 0 || yCol == 0) {
					vc.processDataError(null, log,
							RSBundle.getMsg("MAPVIEWER-01049") + " ["
									+ getTheme().getName() + "].");
					return null;
				}
			}
			// Checks for columns beyond geometry, label and x/y. Example: geometry, label and one
			// more column gives 3 > 2, so true. Geometry plus label only gives 2 with a label
			// present, so false. With x/y plus geometry the thresholds rise by two.
			if (xCol != 0 && yCol != 0) {
				if (geomCol > 0) {
					if (totalColCount > 4
							|| (labelCol == 0 && totalColCount > 3))
						hasAttributes = true;
				} else {
					if (totalColCount > 3
							|| (labelCol == 0 && totalColCount > 2))
						hasAttributes = true;
				}
			} else if (totalColCount > 2
					|| (labelCol == 0 && totalColCount > 1))
				hasAttributes = true;

			AnnotationTextMetadata atextMetadata = null;
			TextAttributesType txtAttributes = null;

			// Leader-line style used for annotation text when the definition names none.
			Style defaultLineStyle = StyleFactory.getDefaultStyle(2);
			if (isAnnoTextLabel) {
				// Annotation labels need the table's metadata, which supplies the default text
				// attributes, the text expression and the base map scale.
				atextMetadata = JDBCUtil.getAnnotationTextMetadata(conn,
						def.getLabelAnnoTextTable(), def.getLabelColumn());
				if (atextMetadata == null) {
					vc.processDataError(null, log, "Unable to load annotation "
							+ "text metadata for table ["
							+ def.getLabelAnnoTextTable() + "] and column ["
							+ def.getLabelColumn() + "].");
					return null;
				}
				txtAttributes = getMetadataTextAttributes(atextMetadata
						.getTextAtttributes());

				// Font sizes in the metadata are taken to be at the base map scale. Example: base
				// scale 10000 at 96 DPI gives 10000*0.0254/96 ≈ 2.646 m per pixel. A 12-unit font
				// becomes about 31.75 m on the ground, which Util.convertToPixelSize turns into
				// pixels for the current view. This is skipped for full extent.
				if (txtAttributes != null
						&& !Util.isFullExtent(queryWin.getMinX(), queryWin.getMinY(),
						queryWin.getMaxX(), queryWin.getMaxY())
						&& !Double.isNaN(atextMetadata.getMapBaseScale())
						&& atextMetadata.getMapBaseScale() > 0) {
					double inmeter = atextMetadata.getMapBaseScale()
							* 0.0254 / (double) vc.getDPI();
					float fsize = txtAttributes.getTextStyle().getFontSize();
					fsize *= (float) inmeter;
					SizeDefinition sizeDef = new SizeDefinition(fsize, "m");
					double pixelSize = Util.convertToPixelSize(sizeDef, vc);
					if (!Double.isNaN(pixelSize))
						txtAttributes.getTextStyle().setFontSize(
								(float) pixelSize);
				}
			}
			// Check rotation
			if (vc.getRotation() != 0.0 && !(vc.getRotation() < -360)
					&& !(vc.getRotation() > 360)) {
				// don't rotate geometries for full extent
				if (queryWin.getWidth() != java.lang.Double.POSITIVE_INFINITY
						&& queryWin.getHeight() != java.lang.Double.POSITIVE_INFINITY) {
					// Rotation applies only for a nonzero angle within -360..360 and a finite
					// window, since a full-extent window has no centre to rotate about.
					log.info("Map rotation: " + vc.getRotation());
					applyRotation = true;
				} else
					log.info("Rotation is currently ignored for full extent.");
			}

			// load geometries
			// loop through each record, create a styled feature out of
			// it and add it to the list of features

			JSDOGeometry geom = null;
			log.finer("Retrieving geometries...");
			// Decorator flags read once before the loop and applied to every feature created
			// below.
			boolean simpleShapes = getTheme().getDecorator()
					.isSimplifiedShapes();
			boolean fastUnpickle = getTheme().getDecorator().isFastUnpickle();
			boolean allowNakedPoints = getTheme().getDecorator().allowNakedPoints;
			int rsetPosition = -1;
			double xValue = 0.0d;
			double yValue = 0.0d;
			// Tile requests shift geometries against the tile's own window; other requests use the
			// context's full query window.
			Rectangle2D qWindow = vc.isTileRequest() ? queryWin : vc.getQueryWindow();

			// Reading stops on abort, at the end of rows, or once the loaded count reaches a
			// positive limit. The counter may already hold features from an earlier box.
			while (!aborted
					&& rs.next()
					&& (maxFeaturesToBePrepared <= 0 || loadedFeaturesInAdjustedMBR < maxFeaturesToBePrepared))
			{
				geom = null;

				// For x/y columns a point geometry is built in the theme's SRID. Null column
				// values come back from getDouble as 0.0.
				if (xCol != 0 && yCol != 0) {
					xValue = rs.getDouble(xCol);
					yValue = rs.getDouble(yCol);
					JGeometry geo = new JGeometry(xValue, yValue, def.getSrid());
					// Converts to the master SRID only when both SRIDs are positive and differ,
					// and only on an Oracle data source. A failed conversion leaves the geometry
					// null.
					if (vc.getMasterSRID() > 0
							&& def.getSrid() > 0
							&& def.getSrid() != vc.getMasterSRID()
							&& isOracleDB) {
						try {
							geo = Util
									.processSRIDConversion(owner.getDataSourceName(), geo, vc
											.getMasterSRID());
							geom = JSDOGeometry.recast(geo);
						} catch (Exception e) {
							geom = null;
						}
					} else
						geom = JSDOGeometry.recast(geo);
				} else {
				// Geometry column path: unpickled with the database-specific loader, the Oracle
				// one optionally using fast unpickling.
				if(isOracleDB)					
					geom = JDBCUtil.loadGeometry(rs, geomCol, fastUnpickle);
					
				else
					geom = JDBCUtil.loadGeometryFromJavaDB(rs,
							geomCol);
				}				
				
				
				// Rows without geometry are dropped unless the context allows null geometries. In
				// that case the feature keeps its label and attributes but gets no geometry.
				if (geom == null && !vc.getAllowNullGeometry())
					continue; // no geometry, ignore it
				if (geom != null) {
					// Geometries are rotated about the centre of the adjusted window. A row is
					// dropped if rotation or recasting yields null.
					if (applyRotation) {
						double xl = queryWin.getMinX();
						double yl = queryWin.getMinY();
						double xh = queryWin.getMaxX();
						double yh = queryWin.getMaxY();
						JGeometry geomRot = Util.rotateGeometry(geom, (xl + xh)
								/ 2.0, (yl + yh) / 2.0, vc.getRotation());
						if (geomRot == null)
							continue;
						geom = JSDOGeometry.recast(geomRot);
						if (geom == null)
							continue;
					}

					// Shifts the geometry relative to qWindow through the context's SRS, for
					// example for wrap-around views. A null result drops the row.
					geom = vc.getSrs().shift(geom, qWindow);
					if (geom == null)
						continue;
				}

				// create styled feature and add it to list
				StyledFeatureI sf = getNewStyledFeatureInstance();
				// A new feature is created per row; its class depends on the heat-map flag set in
				// prepareData.
				sf.setShapeSimplified(simpleShapes);
				sf.setRenderingRules(def.getRenderingRules());

				// Under a map projection, a geometry containing the point from proj.getOpposite()
				// is skipped. Others are projected, and a null projection result drops the row.
				if (geom != null && proj != null) {
					Proj.P2 p = proj.getOpposite();

					if (geom.pointInPolygon(p.x, p.y))
						continue;
	
					geom = SRS.proj(geom, proj, 0); 
					

					if (geom == null)
						continue;
				}

				sf.setGeometry(geom);
				sf.setDataSource(def.getDataSourceName());
				sf.setThemeName(def.getName());
				// The first rendering rule's style takes precedence over the definition's default
				// feature style.
				if (def.getRenderingRules() != null
						&& def.getRenderingRules().length > 0)
					sf.setFeatureStyleName((def.getRenderingRules()[0])
							.getStyleName());
				else
					sf.setFeatureStyleName(def.getFeatureStyleName());

				// Plain labels come straight from the label column. Annotation labels are loaded
				// as a structured object and each element is completed below.
				if (labelCol > 0) {
					if (!isAnnoTextLabel) {
						sf.setLabel(rs.getString(labelCol));
					} else {
						AnnotationText atext = JDBCUtil.loadAnnotationText(rs,
								def.getLabelColumn());
						if (atext != null) {
							AnnotationTextElement[] elems = atext.getElements();
							if (elems != null && elems.length > 0) {
								// An element without text inherits the text of the element before
								// it. The first element falls back to the row's value under the
								// metadata text expression, or to the expression itself when that
								// value is null.
								String previousText = rs
										.getString(atextMetadata
												.getTextExpression());
								if (previousText == null)
									previousText = atextMetadata
											.getTextExpression();
								for (i = 0; i < elems.length; i++) {
									// If an element has no text, set its text
									// from the previous element
									String textValue = elems[i].getValue();
									// Only non-null text becomes the carried-forward value, so a
									// run of empty elements all repeat the last real text.
									if (textValue == null)
										elems[i].setValue(previousText);
									else
										previousText = textValue;
									// If an element has no attributes, set the
									// attributes using
									// the text attributes from metadata
									if (elems[i].getAttributes() == null)
										elems[i].setAttributes(txtAttributes);
									else if (!Util.isFullExtent(queryWin
											.getMinX(), queryWin.getMinY(),
											queryWin.getMaxX(), queryWin
													.getMaxY())
											&& !Double
													.isNaN(atextMetadata
															.getMapBaseScale())
											&& atextMetadata.getMapBaseScale() > 0) {
										// Elements with their own attributes get the same
										// base-scale to pixel font conversion as the metadata
										// defaults. Elements without attributes already received
										// those converted defaults.
										double inmeter = atextMetadata
												.getMapBaseScale()
												* 0.0254
												/ (double) vc.getDPI();
										float fsize = elems[i].getAttributes()
												.getTextStyle().getFontSize();
										fsize *= (float) inmeter;
										SizeDefinition sizeDef = new SizeDefinition(
												fsize, "m");
										double pixelSize = Util
												.convertToPixelSize(sizeDef, vc);
										if (!Double.isNaN(pixelSize))
											elems[i].getAttributes()
													.getTextStyle()
													.setFontSize(
															(float) pixelSize);
									}
									// rotate the leaderline
									if (applyRotation) {
										// Location and leader line rotate about the centre of the
										// context's query window via rotateGeometry, not about the
										// adjusted window used for geometries.
										elems[i].setLocation(rotateGeometry(
												elems[i].getLocation(), vc));
										elems[i].setLeaderLine(rotateGeometry(
												elems[i].getLeaderLine(), vc));
									}
								}
							}
							sf.setAnnotationTextLabel(atext);
						}
						// Leader lines use the definition's named style when set, otherwise the
						// default line style fetched before the loop.
						if (def.getLabelLeaderLineStyleName() != null)
							sf.setLabelLeaderLineStyleName(def
									.getLabelLeaderLineStyleName());
						else
							sf.setLabelLeaderLineStyle(defaultLineStyle);
					}
				}
				sf.setLabelStyleName(def.getLabelStyleName());
				// The key column value becomes the feature ID, which fillAttributes also uses for
				// an identifiable key field.
				if (keyCol > 0)
					sf.setID(rs.getString(keyCol));

				// Attributes are collected when extra columns exist or identifiable columns are
				// defined. The x/y values passed are the last ones read, which are only meaningful
				// when x/y columns exist.
				if (hasAttributes || def.identifiableColumns != null)
					fillAttributes(sf, meta, rs, geomCol, labelCol, sf
							.getLabel(), keyCol, sf.getID(), totalColCount,
							xCol, xValue, yCol, yValue);

				sf.setAllowNakedPoints(allowNakedPoints);
				styledFeatureList.add(sf);
				// Counts toward the feature limit across both boxes, while cnt only counts this
				// call for logging and yielding.
				loadedFeaturesInAdjustedMBR++;
				
				cnt++;
				// Yields every 20 features so long loads don't hold the CPU.
				if (cnt % YIELD_COUNT == 0) {
					Thread.currentThread().yield(); // allow other threads to
					// execute
				}

				if (cnt % 10000 == 0)
					log.finest("# of features loaded so far: " + cnt);
				
			}

			log.finer("All geometries loaded: " + cnt);
			
			long t2 = System.currentTimeMillis();

			log.info("[" + def.getName() + "] sql exec time: " + (t4 - t3)
					+ "ms, total time loading " + cnt + " feature:"
					+ (t2 - t1) + "ms");
			TopThemeQueries.add(t2 - t1, getTheme().getName(), getTheme()
					.getDataSourceName(), query, "features loaded = " + cnt);
		} catch (Exception e) {
			// Exceptions whose message contains ORA-01013, or that have no message, are reported
			// as "Aborted by user." All others are logged as severe and wrapped.
			if (e.getMessage() != null
					&& e.getMessage().indexOf("ORA-01013") < 0) {
				log.log(Level.SEVERE, "Error fetching data.", e);
				throw new DataException(e);
			}
			throw new DataException("Aborted by user.", e);
		} finally {
			// Closed even on error or early return. Each close has its own try so a failing
			// result-set close still lets the statement close.
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ex) {
				log.warning(ex.getMessage());
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ex) {
				log.warning(ex.getMessage());
			}

		}
		return styledFeatureList;
	}

	/**
	 * Entry point for loading: it returns the number of features stored, or 0. The connection and
	 * the workspace switch are undone in the finally block whatever happens. It must run before
	 * the read methods return anything.
	 */
	@Override
	public int prepareData(Rectangle2D queryWin, VisContext vc)
			throws DataException {

		// Clears any abort from an earlier request so this load can proceed.
		aborted = false;
		// Stored on the shared definition; getNewStyledFeatureInstance reads it to pick the
		// feature class.
		def.isHeatMapTheme = ThemeUtils.isHeatMapTheme(def, vc);

		ArrayList styledFeatureList = null;
		// Without a connection nothing is loaded and any previously stored features stay in place.
		Connection conn = getDBConnection(vc);

		if (conn == null)
			return 0;

		// Assumes an Oracle database unless the product name says otherwise. If reading metadata
		// fails, the flag stays true.
		boolean isOracleDB = true;

		try {
			try {
				String dbProductName = conn.getMetaData()
						.getDatabaseProductName();
				if (dbProductName.toUpperCase().indexOf("ORACLE") < 0)
					isOracleDB = false;
			} catch (Exception e) {
				log.warning(e.getMessage());
			}

			// go to workspace if necessary
			if (getTheme().getDecorator().getWorkspaceName() != null
					&& isOracleDB)
				gotoWorkspace(conn);

			// build the query mbr; full extent uses infinite bounds
			double inmbr[] = new double[4];
			inmbr[0] = java.lang.Double.NaN;
			inmbr[1] = java.lang.Double.NaN;
			inmbr[2] = java.lang.Double.NaN;
			inmbr[3] = java.lang.Double.NaN;
			// A special window means full extent, which becomes an unbounded box with infinite
			// corners.
			boolean fullext = MapMaker.isSpecial(queryWin);
			if (fullext) {
				inmbr[0] = java.lang.Double.NEGATIVE_INFINITY;
				inmbr[1] = java.lang.Double.NEGATIVE_INFINITY;
				inmbr[2] = java.lang.Double.POSITIVE_INFINITY;
				inmbr[3] = java.lang.Double.POSITIVE_INFINITY;
			} else {
				inmbr[0] = queryWin.getMinX();
				inmbr[1] = queryWin.getMinY();
				inmbr[2] = queryWin.getMaxX();
				inmbr[3] = queryWin.getMaxY();
			}
			double inmbrValid[] = { java.lang.Double.NaN,
					java.lang.Double.NaN, java.lang.Double.NaN,
					java.lang.Double.NaN };
			double inmbrValid2[] = { java.lang.Double.NaN,
					java.lang.Double.NaN, java.lang.Double.NaN,
					java.lang.Double.NaN };

			// The split clips the box to valid bounds for the master SRID and may produce a second
			// box, returning true when it does. Both boxes are remembered for getRequestMBR and
			// getRequestMBR2.
			boolean hasQueryWin2 = SRS.splitQueryMBR(inmbr, inmbrValid,
					inmbrValid2, vc.getMasterSRID());
			// if vc.getWrapAround() is true, and masterSRID is
			// not well supported, then set vc.setWrapAround(false)
			if (vc.getWrapAround()
					&& !SRS.isWrapAroundSupported(vc.getMasterSRID()))
				vc.setWrapAround(false);
			// When no second box is produced, queryMBR2 keeps whatever an earlier call stored.
			log.finest("Original query box is ajusted to: (" + inmbrValid[0]
					+ "," + inmbrValid[1] + ", " + inmbrValid[2] + ","
					+ inmbrValid[3] + ")");
			// remember the adjusted query boxes for this theme
			this.setRequestMBR(inmbrValid);
			if (hasQueryWin2) {
				this.setRequestMBR2(inmbrValid2);
				log.finest("Query box2 is set to: (" + inmbrValid2[0] + ","
						+ inmbrValid2[1] + " " + inmbrValid2[2] + ","
						+ inmbrValid2[3] + ")");
			}
			// Rectangle2D takes width and height, so the corner values are converted. Example: box
			// (10, 20, 50, 80) becomes x 10, y 20, width 40, height 60.
			Rectangle2D rectTmp = new Rectangle2D.Double(inmbrValid[0],
					inmbrValid[1], inmbrValid[2] - inmbrValid[0], inmbrValid[3]
							- inmbrValid[1]);

			// load features in queryMBR
			maxFeaturesToBePrepared = getTheme().getDecorator()
					.getMaxFeaturesToBePrepared();
			log.finest("Max features to be prepared: "
					+ maxFeaturesToBePrepared);

			// Reset before the first load; the loop then increments it per feature.
			loadedFeaturesInAdjustedMBR = 0;
			styledFeatureList = loadFeaturesInAdjustedMBR(rectTmp, conn, vc,
					isOracleDB);
			// nothing loaded, e.g. theme out of scale range
			if (styledFeatureList == null)
				return 0;
			// Set to the first box's count so the second load stops when the combined total
			// reaches the limit.
			loadedFeaturesInAdjustedMBR = styledFeatureList.size();

			// check and load features in queryMBR2 if any
			if (hasQueryWin2) {
				// Features from the second box are appended after those of the first. A null
				// result from the second load adds nothing and doesn't discard the first list.
				ArrayList styledFeatureList2 = null;
				rectTmp = new Rectangle2D.Double(inmbrValid2[0], inmbrValid2[1],
						inmbrValid2[2] - inmbrValid2[0], inmbrValid2[3]
								- inmbrValid2[1]);
				styledFeatureList2 = loadFeaturesInAdjustedMBR(rectTmp, conn,
						vc, isOracleDB);
				if (styledFeatureList2 != null)
					for (int k = 0; k < styledFeatureList2.size(); k++)
						styledFeatureList.add(styledFeatureList2.get(k));
				styledFeatureList2 = null;
			}

		} catch (DataException se) {
			// DataException passes through unchanged; the finally block still restores the
			// workspace and releases the connection.
			throw (se);
		} finally {
			// Returns the connection to the LIVE workspace before release, so later users of a
			// pooled connection don't see this theme's version.
			if (getTheme().getDecorator().getWorkspaceName() != null
					&& isOracleDB) {
				try {
					Util.gotoWorkspace(conn, "LIVE");
				} catch (Exception ex) {
					log.warning(ex.getMessage());
				}
			}
			// Releases through DSUtil with the data source name rather than closing the connection
			// directly.
			try {
				if (conn != null)
					DSUtil.closeDBConnection(conn, owner.getDataSourceName());
			} catch (Exception ex) {
				log.warning(ex.getMessage());
			}

		}

		// After abort() the loaded features are discarded, so the method returns 0.
		if (aborted)
			styledFeatureList.clear(); // client terminated the request, return
										// empty list

		// set the feature list in the local theme data producer
		if (styledFeatureList.size() <= 0)
			return 0;
		else {
			// Only a non-empty list replaces the stored features; an empty result returns 0 and
			// leaves earlier features untouched.
			setStyledFeatures(styledFeatureList);
		}
		return styledFeatureList.size();
	}

	/**
	 * Rotate the geometry based on the current rotation.
	 * 
	 */
	private JGeometry rotateGeometry(JGeometry geom, VisContext vc) {
		// Rotates about the centre of the context's query window by the context's rotation. A null
		// geometry or null context returns the input unchanged.
		if (geom != null && vc != null) {
			Rectangle2D queryWin = vc.getQueryWindow();
			double xl = queryWin.getMinX();
			double yl = queryWin.getMinY();
			double xh = queryWin.getMaxX();
			double yh = queryWin.getMaxY();
			return Util.rotateGeometry(geom, (xl + xh) / 2.0, (yl + yh) / 2.0,
					vc.getRotation());
		} else {
			return geom;
		}
	}

	@Override
	public void postPreparation(VisContext vc) {
		// Forwarded only when features were loaded.
		if (features != null)
			features.postPreparation(vc);
	}

	// string to define default feature style
	String getFeatureStyleName() {
		return def.getFeatureStyleName();
	}

	// string to define default label style
	String getLabelStyleName() {
		return def.getLabelStyleName();
	}

	/**
	 * Builds the feature's attribute fields from the current row. Renderable attributes are every
	 * column except geometry, key and x/y. The label column is included only when a rendering rule
	 * uses it. Identifiable columns are filled from the label, key, x/y values passed in, or moved
	 * from the renderable list by name.
	 */
	protected void fillAttributes(StyledFeatureI sf, ResultSetMetaData meta,
			ResultSet rs, int geomCol, int labelCol, String label, int keyCol,
			String key, int totalCol, int xCol, double xValue, int yCol,
			double yValue) throws SQLException, IOException
	{
		int nAttrs = labelCol <= 0 ? totalCol - 1 : totalCol - 2;
		if (xCol > 0 && yCol > 0) {
			if (geomCol <= 0)
				nAttrs = labelCol <= 0 ? totalCol - 2 : totalCol - 3;
			else
				nAttrs = labelCol <= 0 ? totalCol - 3 : totalCol - 4;
		}

		Field attr;

		Vector v = new Vector();

		// go through get field data and create an array of values

		for (int i = 1; i < totalCol + 1; i = i + 1) {
			// Geometry, key and x/y columns never become attributes. A position of 0 matches no
			// column because positions start at 1.
			if (i != geomCol && i != keyCol && i != xCol && i != yCol) {

				String name = meta.getColumnName(i);
				int sqlType = meta.getColumnType(i);

				// The label column is already stored as the feature label, so it is repeated as an
				// attribute only when a rendering rule styles by it.
				if (i != labelCol || columnUsedByRenderStyle(name)) {
					attr = Util.getFieldFromResultSet(sqlType, rs, i);

					attr.setName(name);
					v.add(attr);
				}
			}
		}

		// identifiable attributes
		Field iAttrs[] = def.getIdentifiableColumns();
		// Without identifiable columns every collected field becomes renderable, even when the
		// list is empty.
		if (iAttrs == null)
			sf.setRenderableAttributes((Field[]) v.toArray(new Field[v.size()]));
		else {
			// Positions follow the definition's identifiable columns. A name matching no source
			// leaves its slot null.
			Field myIAttrs[] = new Field[iAttrs.length];

			// populate identifiable fields
			outer: for (int i = 0; i < iAttrs.length; i++) {
				Field iAttr = iAttrs[i], ca;
				String name = iAttr.getName();

				// Label, key and x/y names take their values from the arguments, because those
				// columns were excluded from the collected fields above.
				if (name.equalsIgnoreCase(def.getLabelColumn())) {
					ca = new Field(label).setName(name);
					ca.setDisplayName( iAttr.getDisplayName());
					myIAttrs[i] = ca;
				} else if (name.equalsIgnoreCase(def.getKeyColumn())) {
					ca = new Field(key).setName(name);
					ca.setDisplayName( iAttr.getDisplayName());
					myIAttrs[i] = ca;
				} else if (name.equalsIgnoreCase(def.getPointXColumn())) {
					ca = new Field(xValue).setName(name);
					ca.setDisplayName( iAttr.getDisplayName());
					myIAttrs[i] = ca;
				} else if (name.equalsIgnoreCase(def.getPointYColumn())) {
					ca = new Field(yValue).setName(name);
					ca.setDisplayName( iAttr.getDisplayName());
					myIAttrs[i] = ca;
				} else {
					// The first case-insensitive name match is reused with the definition's
					// display name, and the search then moves to the next identifiable column.
					for (int c = 0; c < v.size(); ++c) {
						ca = (Field) v.get(c);
						if (name.equalsIgnoreCase(ca.getName())) {
							ca.setDisplayName( iAttr.getDisplayName());
							myIAttrs[i] = ca;
							// remove the field if it isn't defined in the
							// rendering rule columns
							if (def.getRenderingRules() != null
									&& !columnDefinedInRenderingRules(iAttr
											.getName())) {
								// When rendering rules exist, a field not used by any rule is
								// moved out of the renderable list. Without rules it stays in both
								// lists.
								v.remove(c);
							}

							continue outer;
						}
					}
				}
			}

			// Renderable attributes are set only when some remain, so an emptied list leaves the
			// feature's renderable attributes as they were.
			sf.setIdentifiableAttributes(myIAttrs);

			// set variable attributes
			if (v.size() > 0)
				sf.setRenderableAttributes((Field[]) v.toArray(new Field[v
						.size()]));
		}
	}

	/**
	 * True when any rule lists the column, case-insensitively, among its style or sub-style
	 * columns. It is false when there are no rules.
	 */
	private boolean columnDefinedInRenderingRules(String col) {
		RenderingRule[] rules = def.getRenderingRules();
		if (rules == null)
			return false;
		for (int i = 0; i < rules.length; ++i) {
			String[] stycols = rules[i].getStyleColumns();
			if (stycols != null && stycols.length > 0) {
				for (int j = 0; j < stycols.length; ++j) {
					// return true if the column is defined in rendering rule's
					// style columns
					if (col.equalsIgnoreCase(stycols[j]))
						return true;
				}
			}
			String[] substycols = rules[i].getSubStyleColumns();
			if (substycols != null && substycols.length > 0) {
				for (int j = 0; j < substycols.length; ++j) {
					// return true if the column is defined in rendering rule's
					// sub style columns
					if (col.equalsIgnoreCase(substycols[j]))
						return true;
				}
			}

		}
		return false;
	}

	/**
	 * Collects every style and sub-style column name of all rules, in rule order and with
	 * duplicates kept. It returns null when there are no rules or no names.
	 */
	private String[] getColumnNamesDefinedInRenderingRules() {
		List<String> listColNames = new ArrayList<String>();
		String ret[] = null;
		RenderingRule[] rules = def.getRenderingRules();
		if (rules == null)
			return null;
		for (int i = 0; i < rules.length; ++i) {
			String[] stycols = rules[i].getStyleColumns();
			if (stycols != null && stycols.length > 0) {
				for (int k = 0; k < stycols.length; ++k)
					listColNames.add(stycols[k]);
			}
			String[] substycols = rules[i].getSubStyleColumns();
			if (substycols != null && substycols.length > 0) {
				for (int k = 0; k < substycols.length; ++k)
					listColNames.add(substycols[k]);
			}
		}
		if (listColNames.size() > 0) {
			String[] arrColName = new String[listColNames.size()];
			ret = listColNames.toArray(arrColName);
		}

		return ret;
	}

	/**
	 * Case-insensitive membership test against the rule column names. It rebuilds the name list on
	 * each call.
	 */
	private boolean columnUsedByRenderStyle(String colName) {
		String[] strColNames = getColumnNamesDefinedInRenderingRules();
		if (strColNames != null && strColNames.length > 0) {
			for (int i = 0; i < strColNames.length; i++) {
				if (strColNames[i].equalsIgnoreCase(colName))
					return true;
			}

		}
		return false;
	}

	/**
	 * Builds the SQL to run for one window, or returns null when the theme shouldn't be drawn.
	 * Scale limits are checked first, then the window may be converted to the theme's SRID,
	 * widened for geodetic data or rotation, and finally wrapped with a spatial or x/y range
	 * filter. It also resets and may clear the theme's show-labels flag.
	 */
	protected String rewriteQuery(Connection conn, Rectangle2D queryWin,
			VisContext vc, boolean isOracleDB) {

		double xl = queryWin.getMinX();
		double yl = queryWin.getMinY();
		double xh = queryWin.getMaxX();
		double yh = queryWin.getMaxY();

		boolean transformSRid = false;

		int mySrid = def.getSrid();
		SRS srs = null;
		boolean isGeodetic = false;
		String unit = null;

		// The theme's SRS, taken from the data source's cache, decides whether the data is
		// geodetic. Without it the query still runs, but as non-geodetic.
		SRSCache sc = DSManager.getSRSCache(owner.getDataSourceName());
		srs = sc.get(mySrid);

		if (srs != null) {
			isGeodetic = srs.isGeodetic();
			unit = srs.getUnit();
		} else if (def.getSrid() > 0)
			log.warning("cannot locate an SRS object for srid: "
					+ def.getSrid());

		// check if applies at this scale

		double xi = xl;
		double xf = xh;
		double yi = yl;
		double yf = yh;
		double factor;
		double masterScale = vc.getCurrentScale();

		// reset label and render flags
		getTheme().setShowLabels(true);

		// For a finite scale, the window is converted from the master SRID to the theme's SRID so
		// the filter matches stored coordinates, and the geometry column is later wrapped in
		// sdo_cs.transform. A failed conversion returns null and nothing loads.
		if (isOracleDB && vc.getMasterSRID() > 0 && mySrid > 0
				&& mySrid != vc.getMasterSRID()) {
			if (masterScale != java.lang.Double.POSITIVE_INFINITY
					&& masterScale != java.lang.Double.NEGATIVE_INFINITY) {
				double[] inmbr = new double[4];
				inmbr[0] = xl;
				inmbr[1] = yl;
				inmbr[2] = xh;
				inmbr[3] = yh;
				double[] outmbr = Util.convertMBR(inmbr, vc.getMasterSRID(),
						mySrid, conn);
				if (outmbr == null) {
					log.severe("Conversion of SRIDs returned null.");
					return null;
				} else {
					xl = outmbr[0];
					yl = outmbr[1];
					xh = outmbr[2];
					yh = outmbr[3];
					transformSRid = true;
					log.finest("Transform srid set to true after converting mbr.");
				}
			} else {
				// With an infinite scale the window isn't converted, but results are still
				// transformed to the master SRID.
				transformSRid = true;
				log.finest("Transform srid set to true because of finite master scale.");
			}
			log.finest("Visual context master srid: " + vc.getMasterSRID());
		}

		if (masterScale != java.lang.Double.POSITIVE_INFINITY
				&& masterScale != java.lang.Double.NEGATIVE_INFINITY) {
			// Scales the master scale by the ratio of the converted window height to the original.
			// Example: height 10 in master units and 20 after conversion gives factor 2, so master
			// scale 1000 is compared as 2000. Without conversion the factor is 1.
			factor = Math.abs(yh - yl) / Math.abs(yf - yi);

			double scale;
			log.finer("[Master scale] " + masterScale
					+ " [Theme scale factor] " + factor);
			scale = masterScale * factor;
			// Ratio mode turns the scale into a map ratio at a centre point. When SRIDs differ it
			// uses the master SRS and the unconverted centre with factor 1. Geodetic tile requests
			// use centre (0, 0).
			if ("RATIO".equals(getTheme().getScaleType())) {
				double centerx, centery;
				if (vc.getMasterSRID() > 0 && mySrid > 0
						&& mySrid != vc.getMasterSRID()) {
					srs = sc.get(vc.getMasterSRID());
					centerx = (xi + xf) / 2.0;
					centery = (yi + yf) / 2.0;
					factor = 1.0;
				} else {
					centerx = (xl + xh) / 2.0;
					centery = (yl + yh) / 2.0;
				}
				if (vc.isTileRequest() && srs != null && srs.isGeodetic()) {
					centerx = 0.0;
					centery = 0.0;
				}
				// Ratio scale can't be computed without an SRS, so nothing is loaded.
				if (srs == null) {
					log.severe("Theme must have SRS when using ratio scale mode.");
					return null;
				}
				scale = Math.round(srs.getRatioScale(masterScale * factor,
						new Point2D.Double(centerx, centery)));
				log.finer("Ratio scale to compare: " + scale);
			}

			// Outside the render range the query is not built at all; the null return means zero
			// features.
			if (!getTheme().withinRenderScaleLimits(scale)) {
				log.finer("Scale definition for theme "
						+ getTheme().getName() + " is out of range.");
				return null;
			}

			// turn off the label flag if the scale is out of the
			// label scale limits
			if (!getTheme().withinLabelScaleLimits(scale)) {
				log.finer("Label Scale definition for theme "
						+ getTheme().getName()
						+ " is out of range. Labels will not be rendered.");
				// out of range, turn off showLabels flag
				getTheme().setShowLabels(false);
			}
		}

		// special case for deg: expand mbr to the lower int
		// if mbr ranges 2 to 120 deg
		boolean workaround = (isGeodetic && xh - xl > 2.0 && xh - xl < 120.0);
		// For geodetic windows between 2 and 120 units wide, the left edge is rounded down.
		// Example: xl -73.6 becomes -74.
		if (workaround) {
			xl = Math.floor(xl);
			log.finest("jtvpxfmfxed: xl=" + xl);
		}

		log.finest("[ " + def.getName() + " ]:  " + xl + "," + yl + "," + xh
				+ "," + yh);

		// apply rotation,  if queryWin width and height are not infinity
		if (vc.getRotation() != 0.0 && !def.isPassthrough()
				&& queryWin.getWidth() != java.lang.Double.POSITIVE_INFINITY
				&& queryWin.getHeight() != java.lang.Double.POSITIVE_INFINITY) {
			// Widens the search window to the union of the window and its rotated bounds, so
			// features that rotate into view are still fetched.
			double rmbr[] = Util.rotateMBR(xl, yl, xh, yh, vc.getRotation());
			if (rmbr != null) {
				xl = Math.min(rmbr[0], xl);
				yl = Math.min(rmbr[1], yl);
				xh = Math.max(rmbr[2], xh);
				yh = Math.max(rmbr[3], yh);
				log.finest("Rotation angle: " + vc.getRotation());
				log.finest("Search window for rotation: " + xl + "," + yl + ","
						+ xh + "," + yh);
			}
		}

		String myQuery = def.getQuery();
		// A query carrying its own SDO_ORDINATE_ARRAY with four ? placeholders gets the window
		// values substituted in, and no further rewriting is done.
		if (passThruWithFilterParams(myQuery.toUpperCase()))
			return (substituteFilterParams(myQuery, xl, yl, xh, yh));

		if (isOracleDB
				&& !def.isPassthrough()
				&& queryWin.getWidth() != java.lang.Double.POSITIVE_INFINITY
				&& queryWin.getHeight() != java.lang.Double.POSITIVE_INFINITY) {
			// Device window size feeds the min_resolution calculation in getFilter.
			if (vc.getDeviceWindow() != null) {
				viewResX = vc.getDeviceWindow().getWidth();
				viewResY = vc.getDeviceWindow().getHeight();
				log.finer("View ResX: " + viewResX + " View resY: " + viewResY);
			}

			dbVersion = Util.getDBVersion(conn);
			log.finer("Database Version: " + dbVersion);
			String filter = getFilter(def.getSpatialColumn(), def.getSrid(),
					xl, yl, xh, yh, def.is9i(), isGeodetic);

			// When results must be transformed, the select list is rebuilt column by column so
			// only the spatial column is wrapped in sdo_cs.transform, aliased back to its own
			// name.
			if (transformSRid && !isXYjdbc())
			{
				String changequery = "select ";
				// A rownum < 1 probe returns no rows but exposes the column names. It needs the
				// same bound parameters as the real query.
				String attrquery = "SELECT * FROM ( " + myQuery
						+ " ) WHERE rownum < 1";

				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					stmt = conn.prepareStatement(attrquery);

					// set binding parameters
					if (bindingParameters != null) {
						for (int i = 0; i < bindingParameters.length; i++)
							setBindingVariable(conn, stmt,
									bindingParameters[i], i + 1);
					}
					rs = stmt.executeQuery();
					ResultSetMetaData rsmeta = rs.getMetaData();
					int colCnt = rsmeta.getColumnCount();
					for (int i = 1; i <= colCnt; i++) {
						if (i > 1)
							changequery += ", ";
						String colname = rsmeta.getColumnName(i);
						if (colname
								.equalsIgnoreCase(def.getSpatialColumn())) {
							changequery += "sdo_cs.transform("
									+ def.getSpatialColumn() + ","
									+ vc.getMasterSRID() + ")" + " "
									+ def.getSpatialColumn();
						} else
							changequery += colname;
					}
				} catch (Exception ex) {
					log.warning("Exception while retrieving column names:\n"
							+ ex);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (Exception ex) {
						log.warning(ex.getMessage());
					}
					try {
						if (stmt != null)
							stmt.close();
					} catch (Exception ex) {
						log.warning(ex.getMessage());
					}

				}
				// The filter applies to the untransformed column inside the inner query, because
				// the window was converted to the theme's SRID above.
				changequery += " FROM ( " + myQuery + " ) WHERE " + filter;
				log.finest("[" + def.getName() + "] Query changed: "
						+ changequery);
				return changequery;
			} else {
				if (!isXYjdbc())
					return "SELECT * FROM ( " + myQuery + " ) WHERE "
							+ filter;
				else {
					// X/y themes filter with inclusive ranges on the two coordinate columns
					// instead of a spatial operator.
					filter = "" + def.getPointXColumn() + " >= " + xl
							+ " and " + def.getPointXColumn() + " <= " + xh
							+ " and " + def.getPointYColumn() + " >= " + yl
							+ " and " + def.getPointYColumn() + " <= " + yh;
					return "SELECT * FROM ( " + myQuery + " ) WHERE "
							+ filter;
				}
			}
		} else {
			// Used for non-Oracle data sources, pass-through queries and full extent, with no
			// spatial filter. transformSRid can only be true here on Oracle, as it is only set in
			// the Oracle block above.
			if (transformSRid && !isXYjdbc())
			{
				String changequery = "select ";
				String attrquery = "SELECT * FROM ( " + myQuery
						+ " ) WHERE rownum < 1";

				PreparedStatement stmt = null;
				ResultSet rs = null;
				try {
					stmt = conn.prepareStatement(attrquery);
					// set binding parameters
					if (bindingParameters != null) {
						for (int i = 0; i < bindingParameters.length; i++)
							setBindingVariable(conn, stmt,
									bindingParameters[i], i + 1);
					}
					rs = stmt.executeQuery();
					ResultSetMetaData rsmeta = rs.getMetaData();
					int colCnt = rsmeta.getColumnCount();
					for (int i = 1; i <= colCnt; i++) {
						if (i > 1)
							changequery += ", ";
						String colname = rsmeta.getColumnName(i);
						if (colname
								.equalsIgnoreCase(def.getSpatialColumn())) {
							changequery += "sdo_cs.transform("
									+ def.getSpatialColumn() + ","
									+ vc.getMasterSRID() + ")" + " "
									+ def.getSpatialColumn();
						} else
							changequery += colname;
					}
				} catch (Exception ex) {
					log.warning("Exception while retrieving attribute names: "
							+ ex);
				} finally {
					try {
						if (rs != null)
							rs.close();
					} catch (Exception ex) {
						log.warning(ex.getMessage());
					}
					try {
						if (stmt != null)
							stmt.close();
					} catch (Exception ex) {
						log.warning(ex.getMessage());
					}

				}
				changequery += " FROM ( " + myQuery + " )";
				log.finest("Query changed: " + changequery);
				return changequery;
			} else
				return myQuery;
		}
	}

	/**
	 * Builds an SDO_FILTER predicate against a rectangle given by its lower-left and upper-right
	 * corners (element info 1, 1003, 3). It adds a min_resolution parameter when a minimum feature
	 * size is set, the device size is known and the version string matches one of the listed
	 * releases.
	 */
	final String getFilter(String spatialColumn, int srid, double xl,
			double yl, double xh, double yh, boolean _is9i, boolean geodetic) {
		StringBuffer sb = new StringBuffer(256);
		String params = "'querytype=WINDOW'";
		if (getTheme().getDecorator().getMinimumFeatureSizePx() > 0
				&& viewResX != java.lang.Double.MIN_VALUE
				&& (dbVersion.indexOf(" 10.2") > 0
						|| dbVersion.indexOf(" 10.1.0.3") > 0
						|| dbVersion.indexOf(" 10.1.0.4") > 0 || Util
						.is11gOrAfter(dbVersion))) {
			// Example: a window 1000 units wide on a 500-pixel device gives 2 units per pixel.
			// With a minimum feature size of 3 px, res is 6, giving 'min_resolution=6.0
			// querytype=WINDOW'.
			double resx = (xh - xl) / viewResX;
			double resy = (yh - yl) / viewResY;
			double res = Math.min(resx, resy)
					* getTheme().getDecorator().getMinimumFeatureSizePx();
			if (geodetic) {
				// convert degrees to meters
				double earthRadius = 6.378137E06;
				// Example: 0.001 degrees times π·6378137/180 is about 111.3 m.
				res *= Math.PI * earthRadius / 180.0;
			}
			params = "'min_resolution=" + res + " querytype=WINDOW'";
		}
		// use viewport transform when the view is in deg
		if (_is9i && geodetic) {
			// For 9i-style geodetic data, the window is built with SRID 0 and passed through
			// VIEWPORT_TRANSFORM with the theme's SRID.
			sb.append("MDSYS.SDO_FILTER(" + spatialColumn + ", ");
			sb.append("MDSYS.SDO_CS.VIEWPORT_TRANSFORM(");
			sb.append("MDSYS.SDO_GEOMETRY( 2003, 0, NULL, "
					+ "MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), "
					+ "MDSYS.SDO_ORDINATE_ARRAY(" + xl + "," + yl + "," + xh
					+ "," + yh + "))" + ", " + srid + " ), " + params
					+ ") = 'TRUE'");
			return sb.toString();
		}
		sb.append("MDSYS.SDO_FILTER(" + spatialColumn + ", "
				+ "MDSYS.SDO_GEOMETRY(2003, ");

		// SRID 0 is written as NULL so the window geometry carries no coordinate system.
		if (srid == 0)
			sb.append("NULL");
		else
			sb.append(srid);

		sb.append(", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), "
				+ "MDSYS.SDO_ORDINATE_ARRAY(" + xl + "," + yl + "," + xh + ","
				+ yh + ")), " + params + ") = 'TRUE'");

		return sb.toString();
	}

	/**
	 * Receives the upper-cased query. Returns true only if it contains SDO_ORDINATE_ARRAY and the
	 * text from the first to the last ? starts with four ? tokens separated by commas or
	 * whitespace. Example: "(?, ?, ?, ?)" gives true. Fewer tokens make nextToken throw, which is
	 * logged and gives false.
	 */
	final boolean passThruWithFilterParams(String query) {
		if (query.indexOf("SDO_ORDINATE_ARRAY") == -1)
			return false;
		int p1 = query.indexOf("?");
		if (p1 == -1)
			return false;
		try {
			int p4 = query.lastIndexOf("?");
			// The span runs from the first ? to the last ? inclusive, so any text between
			// placeholders is part of the tokens checked.
			String box = query.substring(p1, p4 + 1);
			StringTokenizer st = new StringTokenizer(box, ", \n\t\r\f");
			if (!st.nextToken().equals("?"))
				return false;
			if (!st.nextToken().equals("?"))
				return false;
			if (!st.nextToken().equals("?"))
				return false;
			if (st.nextToken().equals("?"))
				return true;
		} catch (Exception e) {
			log.severe(RSBundle.getMsg("MAPVIEWER-01030"));
		}
		return false;
	}

	/**
	 * Replaces everything from the first ? through the last ? with the four window values.
	 * Example: "ARRAY(?, ?, ?, ?)" with 0, 0, 10, 5 becomes "ARRAY(0.0, 0.0, 10.0, 5.0)".
	 */
	final String substituteFilterParams(String query, double xl, double yl,
			double xh, double yh) {
		StringBuffer sb = new StringBuffer(query.length() + 50);
		int p1 = query.indexOf("?");
		if (p1 == -1)
			return query;
		int p4 = query.lastIndexOf("?");
		if (p4 == -1)
			return query;
		sb.append(query.substring(0, p1));
		sb.append("" + xl + ", " + yl + ", " + xh + ", " + yh);
		sb.append(query.substring(p4 + 1));
		return sb.toString();
	}

	/**
	 * Releases the loaded features and drops the delegate, so the read methods return null or 0
	 * until the next load.
	 */
	@Override
	public void destroy() {
		if (features != null)
			features.destroy();
		features = null;
	}

	/**
	 * Sets the flag read by the row loop and cancels the statement if one is running. The
	 * cancelled query then fails in loadFeaturesInAdjustedMBR and prepareData returns no features.
	 */
	@Override
	public void abort() {
		aborted = true;
		try {
			if (stmt != null)
				stmt.cancel();
		} catch (Exception e) {
			log.warning(e.getMessage());
		}
	}

	/**
	 * Method to handle different data type of binding parameters
	 * 
	 */
static	public void setBindingVariable(Connection conn, PreparedStatement stmt, Object value, int idx)
		throws SQLException, IllegalArgumentException {
		
        // Picks the JDBC setter by the value's runtime class. A type with no branch raises
        // IllegalArgumentException naming its class, and a null value matches no branch, so
        // building that message throws NullPointerException.
        if ((value instanceof String)) {
            stmt.setString(idx, (String) value);
        } else if ((value instanceof Integer)) {
            stmt.setInt(idx, ((Integer) value).intValue());
        } else if ((value instanceof Double)) {
            stmt.setDouble(idx, ((Double) value).doubleValue());
        } else if ((value instanceof Float)) {
            stmt.setFloat(idx, ((Float) value).floatValue());
        } else if ((value instanceof Long)) {
            stmt.setLong(idx, ((Long) value).longValue());
        } else if ((value instanceof Short)) {
            stmt.setShort(idx, ((Short) value).shortValue());
        } else if ((value instanceof Byte)) {
            stmt.setByte(idx, ((Byte) value).byteValue());
        } else if ((value instanceof BigDecimal)) {
            stmt.setBigDecimal(idx, (BigDecimal) value);
        } else if ((value instanceof byte[])) 
        	stmt.setBytes(idx, (byte[]) value);
		// data types require special handling
		else if ((value instanceof Date)){
        	stmt.setDate(idx, (Date)value);
		}
		else if ((value instanceof java.sql.Time)){
        	stmt.setTime(idx, (Time)value);
		}
		else if ((value instanceof Timestamp)){
        	stmt.setTimestamp(idx, (Timestamp)value);
		}
		else if ((value instanceof ArrayParameter)){
			
	        stmt.setArray(idx, JDBCUtil.createSQLArray((ArrayParameter)value, conn));
		}
		else if ((value instanceof JGeometry)) {
			JGeometry g = (JGeometry) value;
			int srid = g.getSRID();
			// Circles in geodetic SRIDs are linearized before binding.
			if (Util.isGeodetic(srid) && g != null && g.isCircle()) {
				g = Util.linearizeCircle(g);
			}
			STRUCT geom = null;
            Object[] descs = Util.createDBGeomDescriptors(conn);
            // Converts the geometry to a database STRUCT using descriptors created from this
            // connection.
            geom = JGeometry.store(g, conn, descs);
            stmt.setObject(idx, geom);
        }
		else
			throw new IllegalArgumentException(
					"Binding data type not supported:"
							+ value.getClass().toString());
    }

	/**
	 * Replaces the values bound on the next load; the array is stored, not copied.
	 */
	public void setBindingParameters(Object[] bindingParams) {
			this.bindingParameters = bindingParams;
	}

	public Object[] getBindingParameters() {
			return this.bindingParameters;
	}

	@Override
	public StyledFeatureI getNewStyledFeatureInstance() {
		// Heat-map themes get HMPointFeature instances; the flag is set on the definition in
		// prepareData.
		if (def.isHeatMapTheme)
			return new HMPointFeature();
		return new StyledFeature();
	}

	/**
	 * To check whether the theme is defined by mapping columns defined for x and
	 * y coordinate values
	 */
	public boolean isXYjdbc() {
		// True only when both x and y column names are set and not blank. This selects the x/y
		// path in column lookup, query rewriting and attribute filling.
		if (def.getPointXColumn() != null
				&& def.getPointXColumn().trim().length() >= 1
				&& def.getPointYColumn() != null
				&& def.getPointYColumn().trim().length() >= 1) {
			return true;
		} else
			return false;
	}

	/**
	 * Parses the metadata's XML text attributes with JAXB, reading through a StAX reader with
	 * external entities turned off. It returns null on null input or any parse error, which is
	 * logged. A new JAXB context is created on every call.
	 */
	private TextAttributesType getMetadataTextAttributes(String xmlAttributes) {
		if (xmlAttributes == null)
			return null;
		JAXBContext jc = null;
		Unmarshaller u = null;
		try {
			if (jc == null) {
				jc = JAXBContext.newInstance("oracle.sdovis.text.jaxb");
				u = jc.createUnmarshaller();
			}

			StringBuffer xmlStr = new StringBuffer(xmlAttributes);
			
			// Using XMLStreamReader to read the input instead of directly 
			// using StringReader also prevents XXE attack
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xsr = xif.createXMLStreamReader(new ByteArrayInputStream(xmlStr.toString().getBytes()));
			JAXBElement jaxbEl = (JAXBElement) u.unmarshal(xsr);
			return (TextAttributesType) jaxbEl
					.getValue();
		} catch (Exception e) {
			log.warning("Cannot parse annotation text attributes: " + e);
			return null;
		}
	}

	/**
	 * Copies the first four values into the fixed array; a shorter input throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setRequestMBR(double mbr[]) {
		for (int k = 0; k < 4; k++)
			this.queryMBR[k] = mbr[k];
	}

	public void setRequestMBR2(double mbr2[]) {
		for (int k = 0; k < 4; k++)
			this.queryMBR2[k] = mbr2[k];
	}

	/**
	 * Returns the internal arrays themselves, so callers see later updates and their own writes
	 * change the stored box.
	 */
	public double[] getRequestMBR() {
		return this.queryMBR;
	}

	public double[] getRequestMBR2() {
		return this.queryMBR2;
	}
}
