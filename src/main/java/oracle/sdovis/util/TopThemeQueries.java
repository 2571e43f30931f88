package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The slowest theme queries run so far (at most MAX), slowest first, for tuning.
 */
public class TopThemeQueries {
    static final int MAX = 20;
    private static final ArrayList<Object[]> top = new ArrayList<Object[]>(MAX + 1);

    /**
     * Records a query that took ms milliseconds, if it is among the MAX slowest.
     */
    public static synchronized void add(long ms, String theme, String dataSource, String sql, String note) {
        int i = 0;
        while (i < top.size() && (Long) top.get(i)[0] >= ms) {
            i++;
        }
        if (i < MAX) {
            top.add(i, new Object[] {ms, theme, dataSource, sql, note});
            if (top.size() > MAX) {
                top.remove(MAX);
            }
        }
    }

    /**
     * Each entry: milliseconds (Long), theme, data source, SQL, note.
     */
    public static synchronized List<Object[]> get() {
        return new ArrayList<Object[]>(top);
    }
}
