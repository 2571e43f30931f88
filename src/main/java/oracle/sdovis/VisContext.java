package oracle.sdovis;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sdovis.style.Style;

/**
 * The state of one map request: window, scale, device, SRS and its dynamic styles.
 */
public class VisContext {
    private int masterSRID = 0;
    private Rectangle2D queryWindow;
    private int queryWindowSrid = 0;
    private double currentScale = Double.POSITIVE_INFINITY;
    private Dimension deviceWindow;
    private int dpi = 96;
    private double rotation = 0;
    private SRS srs;
    private Proj projection;
    private String userLanguage;
    private boolean wrapAround = false;
    private boolean allowNullGeometry = false;
    private boolean tileRequest = false;
    private boolean clientTileRequest = false;
    private boolean getFeatureInfoRequest = false;
    private boolean ignoreDataErrors = false;
    private final Hashtable<String, Style> dynamicStyles = new Hashtable<>();

    /**
     * SRID the map is drawn in; 0 when not known.
     */
    public int getMasterSRID() {
        return this.masterSRID;
    }

    public void setMasterSRID(int srid) {
        this.masterSRID = srid;
    }

    public SRS getSrs() {
        return this.srs;
    }

    public void setSrs(SRS srs) {
        this.srs = srs;
    }

    /**
     * Map projection applied to the features, or null for none.
     */
    public Proj getProjection() {
        return this.projection;
    }

    public void setProjection(Proj p) {
        this.projection = p;
    }

    public Rectangle2D getQueryWindow() {
        return this.queryWindow;
    }

    /**
     * SRID the query window was given in; 0 when it is the master SRID.
     */
    public int getQueryWindowSrid() {
        return this.queryWindowSrid;
    }

    public void setQueryWindow(Rectangle2D w, int srid) {
        this.queryWindow = w;
        this.queryWindowSrid = srid;
    }

    /**
     * Map units shown per device unit; infinite for a full-extent request.
     */
    public double getCurrentScale() {
        return this.currentScale;
    }

    public void setCurrentScale(double s) {
        this.currentScale = s;
    }

    /**
     * Size of the image in pixels, or null.
     */
    public Dimension getDeviceWindow() {
        return this.deviceWindow;
    }

    public void setDeviceWindow(Dimension d) {
        this.deviceWindow = d;
    }

    public int getDPI() {
        return this.dpi;
    }

    /**
     * Map rotation in degrees.
     */
    public double getRotation() {
        return this.rotation;
    }

    public void setRotation(double degrees) {
        this.rotation = degrees;
    }

    /**
     * Language tag (e.g. "de") for translated labels, or null.
     */
    public String getUserLanguage() {
        return this.userLanguage;
    }

    public void setUserLanguage(String lang) {
        this.userLanguage = lang;
    }

    /**
     * The map repeats across the dateline.
     */
    public boolean getWrapAround() {
        return this.wrapAround;
    }

    public void setWrapAround(boolean v) {
        this.wrapAround = v;
    }

    /**
     * Features without geometry are kept (e.g. for attribute-only requests).
     */
    public boolean getAllowNullGeometry() {
        return this.allowNullGeometry;
    }

    public void setAllowNullGeometry(boolean v) {
        this.allowNullGeometry = v;
    }

    public boolean isTileRequest() {
        return this.tileRequest;
    }

    public boolean isClientTileRequest() {
        return this.clientTileRequest;
    }

    public boolean isGetFeatureInfoRequest() {
        return this.getFeatureInfoRequest;
    }

    /**
     * Which kind of request this is; all false for a plain map request.
     */
    public void setRequestKind(boolean tile, boolean clientTile, boolean getFeatureInfo) {
        this.tileRequest = tile;
        this.clientTileRequest = clientTile;
        this.getFeatureInfoRequest = getFeatureInfo;
    }

    /**
     * True lets a map be drawn without the themes whose data fail; errors are then only logged.
     */
    public void setIgnoreDataErrors(boolean v) {
        this.ignoreDataErrors = v;
    }

    /**
     * Logs a data error (e may be null) and, unless data errors are ignored, throws it as a
     * DataException.
     */
    public void processDataError(Throwable e, Logger log, String msg) throws DataException {
        log.log(Level.SEVERE, msg, e);
        if (!this.ignoreDataErrors) {
            throw new DataException(msg, e);
        }
    }

    /**
     * The styles defined in this request, by name (as given); they win over stored styles.
     */
    public Hashtable<String, Style> getDynamicStyles() {
        return this.dynamicStyles;
    }

    public void addDynamicStyle(String name, Style st) {
        this.dynamicStyles.put(name, st);
    }
}
