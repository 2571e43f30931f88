/*
 * Runs the EngineExample command-line program on the sample catalog and SQL script with System.out
 * redirected into a buffer. It then checks the lines printed for a catalog theme, a query theme, a
 * table theme and an LRS theme, including one style lookup and sample feature lines.
 */
package oracle.sdovis.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EngineExampleTest {

    /** The README's example on the sample data: every theme prints its features. */
    @Test
    void runsEveryThemeOnTheSample() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The PrintStream and toString both use UTF-8 so printed labels decode the same way. The
        // finally block puts stdout back even when main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            EngineExample.main(new String[] {"catalog=sample/catalog", "cattheme=TOWNS", "catstyle=M.TOWN",
                "derby=exampletest", "mode=memory", "sql=sample/sample-db.sql",
                "query=SELECT ID, NAME, GEOM FROM PARKS", "table=PARKS", "style=C.PARK", "lrs=ROUTES",
                "lrsstyle=L.ROUTE", "window=0,44,10,50"});
        } finally {
            System.setOut(stdout);
        }
        // Each assertion passes the whole output as its failure message, so a failing check shows
        // everything that was printed.
        String s = out.toString("UTF-8");
        assertTrue(s.contains("style C.PARK in JAVADB: StyleColor"), s);
        assertTrue(s.contains("theme TOWNS (CatalogGeomThemeProducer): 2 features"), s);
        assertTrue(s.contains("  t1  style=M.TOWN  label=Riverton  bounds=[2.35, 48.85, 2.35, 48.85]"), s);
        assertTrue(s.contains("theme QUERY (DynGeomThemeProducer): 2 features"), s);
        assertTrue(s.contains("theme PARKS (PredGeomThemeProducer): 2 features"), s);
        assertTrue(s.contains("  11  style=L.ROUTE  label=Route 2  bounds=[4.85, 45.76, 13.4, 52.52]"), s);
    }
}
