package oracle.sdovis.ds;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sdovis.BasemapCache;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;
import oracle.sdovis.edit.session.EditSessionCache;

/**
 * A data source backed by a database: hands out JDBC connections and keeps the caches attached
 * to it on registration.
 */
public abstract class AbstractDBDataSource implements DataSourceI {
    private final String name;
    private volatile boolean closed = false;
    private volatile String dbProductVersion = "";
    private StyleCache styleCache;
    private ThemeCache themeCache;
    private BasemapCache basemapCache;
    private SRSCache srsCache;
    private TileLayerCache tileLayerCache;
    private EditSessionCache editSessionCache;

    protected AbstractDBDataSource(String name) {
        this.name = name;
    }

    /** Opens a connection to the database. */
    protected abstract Connection connect() throws SQLException;

    /**
     * A connection for the caller, who gives it back through closeConnection; the first one also
     * reads the database product version.
     */
    public Connection getConnection() throws SQLException {
        if (this.closed)
            throw new SQLException("data source " + this.name + " is closed.");
        Connection conn = connect();
        if (conn != null && this.dbProductVersion.isEmpty())
            this.dbProductVersion = conn.getMetaData().getDatabaseProductVersion();
        return conn;
    }

    public void closeConnection(Connection conn) throws SQLException {
        conn.close();
    }

    /** The product version the database reported on the first connection; empty before. */
    public String getDbProductVersion() {
        return this.dbProductVersion;
    }

    public String getName() {
        return this.name;
    }

    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public StyleCache getStyleCache() {
        return this.styleCache;
    }

    public SRSCache getSRSCache() {
        return this.srsCache;
    }

    public void setStyleCache(StyleCache c) {
        this.styleCache = c;
    }

    public void setThemeCache(ThemeCache c) {
        this.themeCache = c;
    }

    public void setBasemapCache(BasemapCache c) {
        this.basemapCache = c;
    }

    public void setSRSCache(SRSCache c) {
        this.srsCache = c;
    }

    public void setTileLayerCache(TileLayerCache c) {
        this.tileLayerCache = c;
    }

    public void setEditSessionCache(EditSessionCache c) {
        this.editSessionCache = c;
    }
}
