/*
 * Tests the static DSManager registry with two local kinds of data source: a catalog folder
 * written into a temporary directory and an in-memory JavaDB database. It also uses an Oracle JDBC
 * source and a container source, neither of which can connect here. Registration state is static
 * and shared, so tearDown closes every source after each test. Each JavaDB registration uses its
 * own database name. The catalog helper must run before any lookup of "cat".
 */
package oracle.sdovis.ds;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.sdovis.style.StyleColor;

class DSManagerTest {
    /**
     * One color style definition is used both as the catalog's styles.json entry and as a
     * USER_SDO_STYLES row, so both sources resolve the same style class.
     */
    private static final String RED = "<style class=\"color\" fill=\"#ff0000\" stroke=\"#ff0000\"/>";

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        // Emptying the static registry keeps names registered by one test from clashing with the
        // next test.
        DSManager.closeAll();
    }

    /**
     * Writes catalog.json, which points at a style file and one GeoJSON file, then registers the
     * folder as "cat". The style XML contains quotes, so Jackson JSON-encodes it first. The
     * features name EPSG 3857 as their CRS, which is checked later as the srs of the data.
     */
    private void catalog() throws Exception {
        Files.writeString(this.dir.resolve("catalog.json"),
            "{\"styles\": \"styles.json\", \"data\": {\"Countries\": \"countries.geojson\"}}");
        Files.writeString(this.dir.resolve("styles.json"), "{\"c.red\": " + new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(RED) + "}");
        Files.writeString(this.dir.resolve("countries.geojson"), "{\"type\": \"FeatureCollection\","
            + " \"crs\": {\"type\": \"name\", \"properties\": {\"name\": \"urn:ogc:def:crs:EPSG::3857\"}},"
            + " \"features\": [{\"type\": \"Feature\", \"id\": 7, \"geometry\": {\"type\": \"Point\", \"coordinates\": [1, 2]},"
            + " \"properties\": {\"NAME\": \"A\", \"POP\": 3}}]}");
        DSManager.registerCatalogDS("cat", this.dir.toString(), "catalog.json");
    }

    /** Registers a catalog folder and a JavaDB database, finds styles through each, removes, closes all. */
    @Test
    void registerLookUpRemoveAndClose() throws Exception {
        catalog();
        DSManager.registerJavaDBDS("jdb", "dstest1", null, null, "memory");
        // The connection is fetched under the upper-case name JDB, so source names ignore case. It
        // goes back through closeDBConnection once the row is written.
        Connection conn = DSUtil.getDBConnection("JDB", null);
        // The style row is written straight into USER_SDO_STYLES, a table the test expects a new
        // JavaDB source to have.
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO USER_SDO_STYLES (NAME, TYPE, DEFINITION) VALUES (?, 'COLOR', ?)")) {
            ps.setString(1, "C.RED");
            ps.setString(2, RED);
            ps.executeUpdate();
        }
        DSUtil.closeDBConnection(conn, "jdb");

        // Both style caches ignore case: "C.Red" finds the row stored as C.RED. An unknown name
        // gives null rather than an exception.
        assertInstanceOf(StyleColor.class, DSManager.getStyleCache("Cat").get("c.red"));
        assertInstanceOf(StyleColor.class, DSManager.getStyleCache("JDB").get("C.Red"));
        assertNull(DSManager.getStyleCache("jdb").get("NO.SUCH"));
        assertEquals("JAVADB", DSManager.getDataSourceType("Jdb"));
        // A catalog source reports the type ORACLE, not a type of its own.
        assertEquals("ORACLE", DSManager.getDataSourceType("cat"));
        // "CAT" clashes with the existing "cat", so the duplicate check also ignores case.
        Exception dup = assertThrows(Exception.class, () -> DSManager.registerJavaDBDS("CAT", "dstest2", null, null, "memory"));
        assertEquals("Data source with the same name already exists.", dup.getMessage());

        // The reference is taken before remove so the test can show that remove closes the source
        // it drops.
        DataSourceI cat = DSManager.get("CAT");
        DSManager.remove("cat");
        assertTrue(cat.isClosed());
        assertFalse(DSManager.isRegistered("cat"));
        DataSourceI jdb = DSManager.get("jdb");
        DSManager.closeAll();
        assertTrue(jdb.isClosed());
        // Once every source is closed, the name list is null rather than empty.
        assertNull(DSManager.getAllNames());
    }

    @Test
    void coordinateSystemsOfEachSource() throws Exception {
        catalog();
        DSManager.registerJavaDBDS("jdb", "dstest3", null, null, "memory");
        // The JavaDB cache reports 8307 as geodetic and 3857 as not geodetic. The catalog cache
        // serves 4326 and gives null for an SRID it does not hold.
        assertTrue(DSManager.getSRSCache("jdb").get(8307).isGeodetic());
        assertFalse(DSManager.getSRSCache("jdb").get(3857).isGeodetic());
        assertEquals(4326, DSManager.getSRSCache("cat").get(4326).getSRID());
        assertNull(DSManager.getSRSCache("cat").get(1));
    }

    @Test
    @SuppressWarnings("unchecked")
    void geoJsonDataOfATheme() throws Exception {
        catalog();
        CatalogDataSource cat = (CatalogDataSource)DSManager.get("cat");
        // COUNTRIES matches the catalog key Countries. Only NAME is requested, so POP is left out
        // of the properties. The GeoJSON id 7 reappears as _id, and the CRS name yields srs 3857.
        // An unknown theme gives null.
        Map<String, Object> data = cat.getGeoJsonData("COUNTRIES", new String[] {"NAME"});
        assertEquals(3857, data.get("srs"));
        Map<String, Object> f = ((List<Map<String, Object>>)data.get("features")).get(0);
        assertEquals(7, f.get("_id"));
        assertEquals(Map.of("NAME", "A"), f.get("properties"));
        assertEquals("Point", ((Map<String, Object>)f.get("geometry")).get("type"));
        assertNull(cat.getGeoJsonData("rivers", null));
    }

    /** No Oracle database nor driver here: registration and lookup work, a connection fails and frees its slot. */
    @Test
    void oracleSourceWithoutDatabase() throws Exception {
        DSManager.registerOracleJdbcDS("ora", "dbhost", "1521", "orcl", "scott", "tiger", "thin", 1);
        // The lookup matches host and SID regardless of case. Changing only the fifth argument,
        // from tiger to lion, finds no source.
        assertEquals("ora", DSManager.findOracleJdbcDS("DBHOST", "1521", "ORCL", "scott", "tiger", "thin"));
        assertNull(DSManager.findOracleJdbcDS("dbhost", "1521", "orcl", "scott", "lion", "thin"));
        // The timeout setting is static, so it is set to 1 for this test and put back to 120
        // afterwards. Both attempts must end in SQLException, which shows the first failed attempt
        // does not keep the second waiting.
        DSManager.setConnectionWaitTimeout(1);
        for (int i = 0; i < 2; i++)
            assertThrows(SQLException.class, () -> DSUtil.getDBConnection("ora", null));
        DSManager.setConnectionWaitTimeout(120);
    }

    @Test
    void containerSourceWithoutJndiBinding() throws Exception {
        // With nothing bound under the JNDI name, the SQLException message must contain the full
        // name with the java:comp/env prefix.
        DSManager.registerContainerDS("ctr", "jdbc/none");
        SQLException e = assertThrows(SQLException.class, () -> DSUtil.getDBConnection("ctr", null));
        assertTrue(e.getMessage().contains("java:comp/env/jdbc/none"));
    }
}
