package oracle.sdovis;

/**
 * Per-map settings of a theme, kept apart from its stored definition: enabled flag, workspace,
 * feature limits and how geometries are read.
 */
public class ThemeDecorator {
    /**
     * Point features may be drawn without a marker style.
     */
    public boolean allowNakedPoints = false;
    private boolean enabled = true;
    private long maxFeaturesToBePrepared = 0;
    private int minimumFeatureSizePx = 0;
    private boolean fastUnpickle = true;
    private boolean simplifiedShapes = false;
    private String workspaceName;
    private String workspaceSavedPoint;
    private String workspaceDate;
    private String workspaceDateFormat;
    private String workspaceDateNlsParam;
    private boolean workspaceDateTsWtz;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean v) {
        this.enabled = v;
    }

    /**
     * Zero or less means no limit.
     */
    public long getMaxFeaturesToBePrepared() {
        return this.maxFeaturesToBePrepared;
    }

    public void setMaxFeaturesToBePrepared(long n) {
        this.maxFeaturesToBePrepared = n;
    }

    /**
     * Features smaller than this many pixels may be left out by the database; 0 keeps all.
     */
    public int getMinimumFeatureSizePx() {
        return this.minimumFeatureSizePx;
    }

    public void setMinimumFeatureSizePx(int px) {
        this.minimumFeatureSizePx = px;
    }

    public boolean isFastUnpickle() {
        return this.fastUnpickle;
    }

    public boolean isSimplifiedShapes() {
        return this.simplifiedShapes;
    }

    /**
     * fastUnpickle reads geometries with the fast decoder; simplifiedShapes marks the features as
     * simplified.
     */
    public void setGeometryReading(boolean fastUnpickle, boolean simplifiedShapes) {
        this.fastUnpickle = fastUnpickle;
        this.simplifiedShapes = simplifiedShapes;
    }

    /**
     * Workspace to read the theme from (null = LIVE data). A date wins over a saved point.
     */
    public void setWorkspace(String name, String savedPoint, String date, String dateFormat,
            String dateNlsParam, boolean dateTsWtz) {
        this.workspaceName = name;
        this.workspaceSavedPoint = savedPoint;
        this.workspaceDate = date;
        this.workspaceDateFormat = dateFormat;
        this.workspaceDateNlsParam = dateNlsParam;
        this.workspaceDateTsWtz = dateTsWtz;
    }

    public String getWorkspaceName() {
        return this.workspaceName;
    }

    public String getWorkspaceSavedPoint() {
        return this.workspaceSavedPoint;
    }

    public String getWorkspaceDate() {
        return this.workspaceDate;
    }

    public String getWorkspaceDateFormat() {
        return this.workspaceDateFormat;
    }

    public String getWorkspaceDateNlsParam() {
        return this.workspaceDateNlsParam;
    }

    public boolean isWorkspaceDateTsWtz() {
        return this.workspaceDateTsWtz;
    }
}
