package oracle.sdovis.ds;

import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;

/**
 * A registered data source: a database reached through JDBC or JNDI, or a folder of catalog files.
 */
public interface DataSourceI {
    /** The name it is registered under (lookups ignore case). */
    String getName();

    /** Releases what the source holds; it is not used again. */
    void close();

    boolean isClosed();

    StyleCache getStyleCache();

    SRSCache getSRSCache();
}
