/*
 * Runs the engine end to end from key=value arguments, writing to standard output what it finds.
 * It fills in defaults, then registers a catalog folder and a JavaDB database with DSManager. It
 * runs an optional SQL script, looks up one style in each source and sets up a VisContext with the
 * SRS and query window. It then builds four themes on the two sources. Each theme's producer loads
 * features through prepareData and is read back through getStyledFeature, and closeAll in the
 * finally block releases every registered source.
 */
package oracle.sdovis.example;

import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyledFeatureI;
import oracle.sdovis.Theme;
import oracle.sdovis.ThemeList;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StylingRule;
import oracle.sdovis.theme.CatalogGeomThemeDefinition;
import oracle.sdovis.theme.CatalogGeomThemeProducer;
import oracle.sdovis.theme.DynGeomThemeDefinition;
import oracle.sdovis.theme.DynGeomThemeProducer;
import oracle.sdovis.theme.LRSThemeDefinition;
import oracle.sdovis.theme.LRSThemeProducer;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.PredGeomThemeProducer;
import oracle.sdovis.theme.ThemeDataProducer;

/**
 * Runs the engine on the data given as key=value arguments: registers a catalog folder (catalog,
 * config, cattheme, catstyle, and catlabel, the label property, "name" by default) and a JavaDB
 * database (derby, mode, and an optional SQL file run first), looks a style up in each, builds a
 * request's dynamic style, then a ThemeList with a catalog theme, a dynamic-query theme (query), a
 * predefined theme (table, style) and an LRS theme (lrs, lrsstyle), whose rows have the columns
 * key, geom and label (ID, GEOM, NAME by default) in SRID srid (4326), and prints the features
 * each theme's producer prepares for the window (xmin,ymin,xmax,ymax).
 */
public class EngineExample {
    /**
     * Key under which the request's dynamic style is created; the dynamic-query theme names the
     * same key as its style, which ties the theme to that style.
     */
    private static final String REQUEST_STYLE = "REQUEST.FILL";

    public static void main(String[] args) throws Exception {
        // Defaults go in first so that command-line arguments can override them; window, catalog,
        // derby and the theme and style names have no default and must be given.
        Map<String, String> params = new HashMap<String, String>();
        params.put("config", "catalog.json");
        params.put("mode", "embedded");
        params.put("key", "ID");
        params.put("geom", "GEOM");
        params.put("label", "NAME");
        params.put("srid", "4326");
        params.put("catlabel", "name");
        for (String arg : args) {
            // Splitting at the first '=' keeps any later '=' in the value, so query=SELECT * FROM
            // T WHERE A=1 gives the key query; an argument without '=' makes indexOf return -1 and
            // substring throw.
            int eq = arg.indexOf('=');
            params.put(arg.substring(0, eq), arg.substring(eq + 1));
        }
        int srid = Integer.parseInt(params.get("srid"));
        double[] w = Arrays.stream(params.get("window").split(",")).mapToDouble(Double::parseDouble).toArray();
        // The window string xmin,ymin,xmax,ymax becomes a corner plus width and height; for
        // example 0,0,10,5 gives x=0, y=0, width 10 and height 5.
        Rectangle2D window = new Rectangle2D.Double(w[0], w[1], w[2] - w[0], w[3] - w[1]);

        DSManager.registerCatalogDS("CATALOG", params.get("catalog"), params.get("config"));
        DSManager.registerJavaDBDS("JAVADB", params.get("derby"), null, null, params.get("mode"));
        // Both sources are registered before the try block, so the finally block releases them
        // once they exist.
        try {
            if (params.get("sql") != null) {
                // The script runs before any lookup, so the tables and rows it creates are visible
                // to the themes below.
                runScript("JAVADB", params.get("sql"));
            }
            System.out.println("data sources: " + String.join(", ", DSManager.getAllNames()));
            printStyle("CATALOG", params.get("catstyle"));
            printStyle("JAVADB", params.get("style"));

            VisContext vc = new VisContext();
            vc.setMasterSRID(srid);
            // The SRS is taken from the JavaDB source, whose schema script loads the SRS rows.
            vc.setSrs(DSManager.getSRSCache("JAVADB").get(srid));
            vc.setQueryWindow(window, srid);
            Hashtable<String, String> dyn = new Hashtable<String, String>();
            dyn.put(REQUEST_STYLE, "<style class=\"color\" fill=\"#FFCC0080\" stroke=\"#996600\"/>");
            // The dynamic style is registered in vc, where the dynamic-query theme looks up
            // REQUEST_STYLE when its data is prepared.
            StyleFactory.createDynamicStyles(dyn, "JAVADB", vc);
            System.out.println("dynamic style " + REQUEST_STYLE + ": "
                    + vc.getDynamicStyles().get(REQUEST_STYLE).getClass().getSimpleName());

            String key = params.get("key"), geom = params.get("geom"), label = params.get("label");
            ThemeList themes = new ThemeList();
            Theme t = new Theme(new CatalogGeomThemeDefinition(params.get("cattheme"), "CATALOG", srid,
                    new StylingRule[] {new StylingRule(params.get("catstyle"), params.get("catlabel"), null, null, null, null)},
                    null));
            t.setDataProducer(new CatalogGeomThemeProducer(t, null));
            themes.addTheme(t);

            DynGeomThemeDefinition q = new DynGeomThemeDefinition("QUERY", "JAVADB", params.get("query"), geom, srid,
                    REQUEST_STYLE);
            q.setKeyColumn(key);
            q.setLabel(label, null, null, null);
            t = new Theme(q);
            t.setDataProducer(new DynGeomThemeProducer(t));
            themes.addTheme(t);

            // The table name serves as both the theme name and the base table.
            t = new Theme(new PredGeomThemeDefinition(params.get("table"), "JAVADB", params.get("table"), new String[] {key},
                    geom, srid, rules(params.get("style"), label), null, 3));
            t.setDataProducer(new PredGeomThemeProducer(t, null));
            themes.addTheme(t);

            t = new Theme(new LRSThemeDefinition(params.get("lrs"), "JAVADB", params.get("lrs"), new String[] {key}, geom,
                    srid, rules(params.get("lrsstyle"), label), null));
            t.setDataProducer(new LRSThemeProducer(t, null));
            themes.addTheme(t);

            for (int i = 0; i < themes.size(); i++) {
                Theme theme = themes.getTheme(i);
                ThemeDataProducer p = theme.getDataProducer();
                // prepareData returns the number of features loaded, and the loop reads features 0
                // to n-1 back by index.
                int n = p.prepareData(window, vc);
                System.out.println("theme " + theme.getName() + " (" + p.getClass().getSimpleName() + "): "
                        + n + " features");
                for (int f = 0; f < n; f++) {
                    StyledFeatureI sf = p.getStyledFeature(f);
                    System.out.println("  " + sf.getID() + "  style=" + sf.getFeatureStyleName() + "  label="
                            + sf.getLabel() + "  bounds=" + Arrays.toString(sf.getGeometry().getMBR()));
                }
            }
        } finally {
            DSManager.closeAll();
        }
    }

    private static StylingRule[] rules(String style, String label) {
        return new StylingRule[] {new StylingRule(style, label, null, null, null, null)};
    }

    private static void printStyle(String ds, String name) {
        Style s = DSManager.getStyleCache(ds).get(name);
        System.out.println("style " + name + " in " + ds + ": " + (s == null ? "not found" : s.getClass().getSimpleName()));
    }

    /** Runs the ;-separated statements of an SQL file; lines starting with -- are comments. */
    private static void runScript(String ds, String file) throws Exception {
        // The context argument is null because no VisContext is needed just to run the script.
        Connection conn = DSUtil.getDBConnection(ds, null);
        try (Statement st = conn.createStatement()) {
            StringBuilder sql = new StringBuilder();
            for (String line : Files.readAllLines(Paths.get(file))) {
                // Only lines that begin with -- after trimming are dropped; a -- that follows SQL
                // on the same line is kept.
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
            // Every ';' ends a statement, including one inside a quoted string; blank pieces, such
            // as the text after the final ';', are skipped.
            for (String s : sql.toString().split(";")) {
                if (!s.trim().isEmpty()) {
                    st.execute(s);
                }
            }
        } finally {
            // The finally block hands the connection back to the source even when a statement
            // fails.
            DSUtil.closeDBConnection(conn, ds);
        }
    }
}
