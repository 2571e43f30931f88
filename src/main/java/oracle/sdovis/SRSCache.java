package oracle.sdovis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

/**
 * The coordinate systems of a data source by SRID, read once from its store (a DBSRSStore or a
 * CatalogSRSStore).
 */
public class SRSCache {
    private final IntFunction<SRS> store;
    private final Map<Integer, SRS> srsMap = new ConcurrentHashMap<>();

    public SRSCache(String dsName, IntFunction<SRS> store) {
        this.store = store;
    }

    /** Null when the store does not know srid (asked again next time). */
    public SRS get(int srid) {
        return this.srsMap.computeIfAbsent(srid, this.store::apply);
    }
}
