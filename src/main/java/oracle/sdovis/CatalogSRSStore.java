package oracle.sdovis;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.function.IntFunction;

/**
 * The coordinate systems a catalog source knows: those listed (SRID = well-known text) in the
 * bundled srs.properties.
 */
public class CatalogSRSStore implements IntFunction<SRS> {
    private static final Properties WKT = new Properties();

    static {
        try (InputStream in = CatalogSRSStore.class.getResourceAsStream("srs.properties")) {
            WKT.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public CatalogSRSStore(String dsName) {
    }

    /** Null for an SRID not in the list. */
    public SRS apply(int srid) {
        String wkt = WKT.getProperty(Integer.toString(srid));
        return wkt == null ? null : new SRS(srid, wkt);
    }
}
