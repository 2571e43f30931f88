/*
 * Keeps a registry of data sources for the whole process, held in a static Hashtable keyed by
 * upper-cased name, which makes every lookup ignore case. Each register method first rejects a
 * name already present, builds the specific data source type and hands it to enlist_. enlist_
 * stores the source and then, by type, attaches style, theme, map, tile-layer, edit-session and
 * SRS caches backed by database tables or catalog files. remove and closeAll close sources, while
 * delist only drops them from the map. The class also holds a shared connection wait timeout.
 */
package oracle.sdovis.ds;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.OMSException;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BasemapCache;
import oracle.sdovis.CatalogSRSStore;
import oracle.sdovis.DBSRSStore;
import oracle.sdovis.JavaDBStyleStore;
import oracle.sdovis.MapTable;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyleStore;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.ThemeCatalog;
import oracle.sdovis.ThemeTable;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.TileLayerCatalog;
import oracle.sdovis.TileLayerTable;
import oracle.sdovis.edit.session.EditSessionCache;
import oracle.sdovis.edit.session.store.EditSessionTable;
import oracle.sdovis.style.AllStyleCatalog;
import oracle.sdovis.style.AllStyleTable;

public class DSManager {
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.SDOVIS);
  static int connectionWaitTimeout = 120;
  /**
   * Keys are upper-cased data source names and values are DataSourceI instances.
   */
  static Hashtable visList = new Hashtable(13);

  public static void registerContainerDS(String name, String jndiLocation)
    throws Exception
  {
    // The name check runs before the data source is built, so a duplicate name fails without
    // creating anything.
    ensureUnique(name);
    ContainerDataSource ods = new ContainerDataSource(name, jndiLocation);
    enlist_(ods);
  }

  public static void registerOracleJdbcDS(String name, String jdbcHost, String jdbcPort, String jdbcSid, String jdbcUser, String jdbcPasswd, String jdbcMode, int maxConn)
    throws Exception
  {
    ensureUnique(name);
    // The host, port and SID form passes null as the TNS name; the TNS form below passes nulls for
    // host, port and SID instead.
    NativeOracleDataSource nds = new NativeOracleDataSource(name, null, jdbcHost, jdbcPort, jdbcSid, jdbcUser, jdbcPasswd, jdbcMode, maxConn);
    enlist_(nds);
  }
  public static void registerOracleJdbcDS(String name, String tnsName, String jdbcUser, String jdbcPasswd, String jdbcMode, int maxConn)
    throws Exception
  {
    ensureUnique(name);
    NativeOracleDataSource nds = new NativeOracleDataSource(name, tnsName, null, null, null, jdbcUser, jdbcPasswd, jdbcMode, maxConn);
    enlist_(nds);
  }
  /* @param customString The thin jdbc string for Oracle
   */
  public static void registerOracleJdbcDS(String name, String customString, String jdbcUser, String jdbcPasswd, int maxConn) throws Exception
  {
    ensureUnique(name);
    NativeOracleDataSource nds = new NativeOracleDataSource(name, customString, jdbcUser, jdbcPasswd, maxConn);
    enlist_(nds);
  }
  public static void registerCatalogDS(String name, String folder, String configFile) throws Exception
  {
    ensureUnique(name);
    CatalogDataSource cds = new CatalogDataSource(name, folder, configFile);

    enlist_(cds);
  }

  public static void registerJavaDBDS(String name, String dbName,
                                      String user, String passwd, String javaDBMode) throws Exception {
    ensureUnique(name);
    JavaDBDataSource jds = new JavaDBDataSource(name, dbName, user, passwd, javaDBMode);

    enlist_(jds);
  }
  public static void enlist(DataSourceI ds) throws Exception {
    // Lets callers register a source they built themselves, under the same uniqueness rule as the
    // register methods.
    ensureUnique(ds.getName());
    enlist_(ds);
  }
  private static void enlist_(DataSourceI ds) throws OMSException {
    if (ds == null)
      return;
    String key = ds.getName().toUpperCase();
    
    // Any entry already stored under the same key is closed and removed before the new source is
    // stored, so a key never maps to two sources.
    Object old = visList.get(key);
    if (old != null) // delist first so that we can update
    {
      ((DataSourceI)old).close();
      visList.remove(key);
    }
    // The source is in the registry before its caches are built, so if cache setup throws, the
    // source stays registered without them.
    visList.put(key, ds);
    // Only database and catalog sources get caches here; a source of any other type is stored as
    // it is.
    if (ds instanceof AbstractDBDataSource) {
      postRegistration((AbstractDBDataSource)ds);
    }
    else if (ds instanceof CatalogDataSource)
    {
      postRegistrationCatalogDS((CatalogDataSource)ds);
    }
  }
  public static void delist(DataSourceI ds)
  {
    if (ds == null)
      return;
    String key = ds.getName().toUpperCase();
    visList.remove(key);
  }
  public static void delist(String ds) {
    // Like the other overload, this does not close the source.
    visList.remove(ds.toUpperCase());
  }
  public static void remove(String name) {
    // Closes the source and then removes it; an unknown name does nothing.
    name = name.toUpperCase();
    DataSourceI ds = (DataSourceI)visList.get(name);
    if (ds != null) {
      ds.close();
      visList.remove(name);
    }
  }
  public static DataSourceI get(String name) {
    // A null or empty name returns null without touching the map.
    if (name == null || name.length() == 0)
      return null;
    String key = name.toUpperCase();
    return (DataSourceI)visList.get(key);
  }
  public static String getDataSourceType(String dsrc)
  {
    // Gives "ORACLE" for a null name, an unregistered name and any source that is not a
    // JavaDBDataSource.
    if (dsrc == null)
      return "ORACLE";
    DataSourceI dsi = (DataSourceI)visList.get(dsrc.toUpperCase());
    if (dsi == null)
      return "ORACLE";
    if ((dsi instanceof JavaDBDataSource))
      return "JAVADB";
    return "ORACLE";
  }
  public static String[] getAllNames() {
    // Returns null rather than an empty array when nothing is registered; the names come back
    // upper-cased.
    if (visList == null || visList.size() == 0)
      return null;
    Vector v = new Vector();
    for (Enumeration enumer = visList.keys(); enumer.hasMoreElements(); ) {
      String key = (String)enumer.nextElement();
      v.add(key);
    }
    return (String[])v.toArray(new String[v.size()]);
  }
  public static void closeAll() {
    DataSourceI ds = null;
    String key = null;
    // Each source that is still open is closed inside the loop, and the map is cleared once
    // afterwards instead of being changed while it is enumerated.
    for (Enumeration enumer = visList.keys(); enumer.hasMoreElements(); ) {
      key = (String)enumer.nextElement();
      ds = (DataSourceI)visList.get(key);
      if (!ds.isClosed()) {
        ds.close();
      }
    }
    visList.clear();
  }
  /**
   * Find a oracle jdbc data source based on database name or ip, port .
   * This function is used to find out whether the data source is already
   * registered; if it is then no need to register again.
   *
   * @param jdbcHost IP address or DNS name of the database server
   * @param jdbcPort Port used for jdbc connection to the database
   * @param jdbcSid sid of the database
   * @param jdbcUser username
   * @param jdbcPasswd password
   * @param jdbcMode jdbc connection mode
   * @return name of the given data source; or null if not found
   */
  public static String findOracleJdbcDS(String jdbcHost, String jdbcPort, String jdbcSid, String jdbcUser, String jdbcPasswd, String jdbcMode) {
    // Returns the first matching NativeOracleDataSource in Hashtable enumeration order, which is
    // not defined, so only one name is reported if several sources match.
    for (Enumeration enumer = visList.elements(); enumer.hasMoreElements(); ) {
      DataSourceI ds = (DataSourceI)enumer.nextElement();
      if ((ds instanceof NativeOracleDataSource)) {
        NativeOracleDataSource ods = (NativeOracleDataSource)ds;
        if (ods.matches(jdbcHost, jdbcPort, jdbcSid, jdbcUser, jdbcPasswd, jdbcMode))
          return ods.getName();
      }
    }
    return null;
  }

  public static boolean isRegistered(String dataSrc) {
    // Stored keys are upper-cased, so comparing while ignoring case finds the name whatever case
    // the caller used.
    for (Enumeration enumer = visList.keys(); enumer.hasMoreElements(); ) {
      String dsname = (String)enumer.nextElement();
      if (dsname.equalsIgnoreCase(dataSrc))
        return true;
    }
    return false;
  }
  private static void postRegistration(AbstractDBDataSource ds) throws OMSException {
    StyleCache styleCache = new StyleCache(ds.getName(), 200);
    try {
      StyleStore styleTable = null;
      // JavaDB sources read styles through JavaDBStyleStore and every other database source reads
      // them through AllStyleTable over ALL_SDO_STYLES; a SQLException is logged and turned into
      // an IllegalArgumentException.
      if (!(ds instanceof JavaDBDataSource))
      {
        styleTable = new AllStyleTable(ds.getName(), "ALL_SDO_STYLES");
      }
      else
        styleTable = new JavaDBStyleStore(ds.getName());
      styleCache.setStyleStore(styleTable);
    } catch (SQLException e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      throw new IllegalArgumentException("cannot create a style table.");
    }
    // Themes, maps, tile layers and edit sessions are each read from their own USER_SDO_* table,
    // named by the data source.
    ThemeTable themeStore = new ThemeTable(ds.getName(), "USER_SDO_THEMES");
    ThemeCache themeCache = new ThemeCache(ds.getName(), 9999, themeStore);
    BasemapCache basemapCache = null;
    TileLayerCache tilelayerCache;
    try {
      MapTable mapTable = new MapTable(ds.getName(), "USER_SDO_MAPS");
      basemapCache = new BasemapCache(ds.getName(), mapTable);

      tilelayerCache = null;
    } catch(Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      throw new IllegalArgumentException("cannot create a basemap table.");
    }
    EditSessionCache editsessionCache;
    try {
      TileLayerTable tlTable = new TileLayerTable(ds.getName(), "USER_SDO_CACHED_MAPS");
      tilelayerCache = new TileLayerCache(ds.getName(), tlTable);

      editsessionCache = null;
    } catch(Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      throw new IllegalArgumentException("cannot create a tile layer table.");
    }
    try {
      EditSessionTable esTable = new EditSessionTable(ds.getName(), "USER_SDO_EDIT_SESSIONS");
      editsessionCache = new EditSessionCache(ds.getName(), esTable);
    } catch(Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      throw new IllegalArgumentException("cannot create a tile layer table.");
    }
    DBSRSStore store = new DBSRSStore(ds.getName());
    SRSCache srsCache = new SRSCache(ds.getName(), store);

    // The caches are attached only after all of them are built, so a failure at any earlier step
    // leaves none of them set on the source.
    ds.setStyleCache(styleCache);
    ds.setThemeCache(themeCache);
    ds.setBasemapCache(basemapCache);
    ds.setSRSCache(srsCache);
    ds.setTileLayerCache(tilelayerCache);
    ds.setEditSessionCache(editsessionCache);
  }
  private static void postRegistrationCatalogDS(CatalogDataSource ds) throws OMSException {
    // Catalog sources take styles, themes and tile layers from file names supplied by the source
    // itself; no basemap or edit-session cache is set here.
    StyleCache styleCache = new StyleCache(ds.getName(), 200);
    try {
      StyleStore styleCatalog = new AllStyleCatalog(ds.getName(), ds.getStylesFileName());
      styleCache.setStyleStore(styleCatalog);
    } catch (Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      throw new IllegalArgumentException("cannot create a style table.");
    }

    ThemeCatalog themeStore = new ThemeCatalog(ds.getName(), ds.getThemesFileName());
    ThemeCache themeCache = new ThemeCache(ds.getName(), 9999, themeStore);

    TileLayerCache tilelayerCache = null;
    try {
      TileLayerCatalog tlCatalog = new TileLayerCatalog(ds.getName(), ds.getTileLayersFileName());
      tilelayerCache = new TileLayerCache(ds.getName(), tlCatalog);
    } catch(Exception e) {
      log.log(Level.SEVERE, e.getMessage(), e);
      throw new IllegalArgumentException("cannot create a tile layer table.");
    }

    // CatalogSRSStore takes the place of the database SRS store used for database sources.
    CatalogSRSStore store = new CatalogSRSStore(ds.getName());
    SRSCache srsCache = new SRSCache(ds.getName(), store);
    ds.setSRSCache(srsCache);

    ds.setStyleCache(styleCache);
    ds.setThemeCache(themeCache);
    ds.setTileLayerCache(tilelayerCache);
  }

  private static void ensureUnique(String name)
    throws Exception
  {
    
    // Keys are upper-cased and compared while ignoring case, so "Ds1" clashes with an existing
    // "DS1" and a plain Exception is thrown.
    for (Enumeration enumer = visList.keys(); enumer.hasMoreElements(); ) {
      String dsname = (String)enumer.nextElement();
      if (dsname.equalsIgnoreCase(name)) {
        throw new Exception("Data source with the same name already exists.");
      }
    }
  }
  public static StyleCache getStyleCache(String dataSrc) {
    // Returns null when no data source is registered under that name, including a null or empty
    // name.
    DataSourceI dsi = get(dataSrc);
    return dsi == null ? null : dsi.getStyleCache();
  }
  public static SRSCache getSRSCache(String dataSrc) {
    DataSourceI dsi = get(dataSrc);
    return dsi == null ? null : dsi.getSRSCache();
  }
  public static void setConnectionWaitTimeout(int timeout) {
    // The value is stored without any check, so zero or negative values are kept as given.
    connectionWaitTimeout = timeout;
  }
  public static int getConnectionWaitTimeout() {
    return connectionWaitTimeout;
  }
}
