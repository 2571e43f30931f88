package oracle.sdovis;

import oracle.sdovis.theme.ThemeDefinition;

/**
 * A geometry theme stored in the database; it may be made from a template theme, whose name then
 * also finds it in a ThemeList.
 */
public class PredefinedGeometryTheme extends Theme {
    private final String templateTheme;

    /**
     * templateTheme is the name of the stored theme this one was made from, or null.
     */
    public PredefinedGeometryTheme(String name, ThemeDefinition definition, String templateTheme) {
        super(name, definition.getDataSourceName(), definition);
        this.templateTheme = templateTheme;
    }

    public String getTemplateTheme() {
        return this.templateTheme;
    }
}
