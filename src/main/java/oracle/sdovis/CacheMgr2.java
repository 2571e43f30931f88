package oracle.sdovis;

import java.util.concurrent.ConcurrentHashMap;

import oracle.sdovis.cache.CacheGroup;

/**
 * The in-memory geometry cache: groups of cached geometries, named within sub-regions (one per
 * data source or theme kind).
 */
public class CacheMgr2 {
    /**
     * Capacity in bytes of an unpinned group created with size 0 or less.
     */
    static final long DEFAULT_GROUP_SIZE = 64L << 20;
    private static final ConcurrentHashMap<String, CacheGroup> groups = new ConcurrentHashMap<String, CacheGroup>();

    /**
     * The cache lives in this process's memory, so it is always up.
     */
    public static boolean isReady() {
        return true;
    }

    /**
     * Creates the group unless it exists; size is its capacity in bytes (0 = default), a pinned
     * group never drops entries.
     */
    public static void createGeomGroup(String subRegion, String group, long size, boolean pinned) {
        groups.putIfAbsent(key(subRegion, group), new CacheGroup(size > 0 ? size : DEFAULT_GROUP_SIZE, pinned));
    }

    /**
     * The group, or null when it was not created.
     */
    public static CacheGroup getGroup(String subRegion, String group) {
        return groups.get(key(subRegion, group));
    }

    public static void removeGroup(String subRegion, String group) {
        groups.remove(key(subRegion, group));
    }

    private static String key(String subRegion, String group) {
        return subRegion + "/" + group;
    }
}
