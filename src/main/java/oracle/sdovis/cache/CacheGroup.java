package oracle.sdovis.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named group of cached objects (e.g. theme geometries) with their sizes. An unpinned group
 * drops its least recently used entries once their sizes add up to more than its capacity; a
 * pinned group keeps everything.
 */
public class CacheGroup {
    private final LinkedHashMap<String, Object[]> entries = new LinkedHashMap<String, Object[]>(64, 0.75f, true);
    private final long capacity;
    private final boolean pinned;
    private long used = 0;

    public CacheGroup(long capacity, boolean pinned) {
        this.capacity = capacity;
        this.pinned = pinned;
    }

    /**
     * The cached object, or null.
     */
    public synchronized Object get(String key) {
        Object[] e = this.entries.get(key);
        return e == null ? null : e[0];
    }

    /**
     * Stores value under key, counting size bytes against the group's capacity.
     */
    public synchronized void put(String key, Object value, long size) {
        Object[] old = this.entries.put(key, new Object[] {value, size});
        if (old != null) {
            this.used -= (Long) old[1];
        }
        this.used += size;
        Iterator<Map.Entry<String, Object[]>> it = this.entries.entrySet().iterator();
        while (!this.pinned && this.used > this.capacity && it.hasNext()) {
            this.used -= (Long) it.next().getValue()[1];
            it.remove();
        }
    }
}
