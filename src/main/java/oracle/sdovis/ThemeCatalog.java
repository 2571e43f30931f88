package oracle.sdovis;

/**
 * The theme definitions of a catalog source, kept in its themes file (nothing reads them yet).
 */
public class ThemeCatalog {
    private final String dsName;
    private final String themesFileName;

    public ThemeCatalog(String dsName, String themesFileName) {
        this.dsName = dsName;
        this.themesFileName = themesFileName;
    }
}
