package oracle.lbs.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request sent in several parts. Each part carries callback_id (the same in all parts),
 * pn = "i/n" (part i of n, from 1) and a piece of the parameter values; a parameter's value is
 * the join of its pieces in part order. The whole is complete once parts 1 to n have come.
 * A request without callback_id or pn is a whole by itself.
 */
public class MPHttpServletRequest extends HttpServletRequestWrapper {
    private final long created = System.currentTimeMillis();
    private final boolean multiPart;
    private final TreeMap<Integer, Map<String, String[]>> parts = new TreeMap<Integer, Map<String, String[]>>();
    private int partCount = 1;

    public MPHttpServletRequest(HttpServletRequest req, String callBackId) {
        super(req);
        this.multiPart = callBackId != null && req.getParameter("pn") != null;
        if (this.multiPart)
            mergeRequest(req);
    }

    /** Adds a part; the request then answers through this (the latest) part. */
    public void mergeRequest(HttpServletRequest req) {
        setRequest(req);
        String[] pn = req.getParameter("pn").split("/");
        this.partCount = Integer.parseInt(pn[1].trim());
        this.parts.put(Integer.parseInt(pn[0].trim()), new HashMap<String, String[]>(req.getParameterMap()));
    }

    public boolean isComplete() {
        return !this.multiPart || (this.parts.size() == this.partCount && this.parts.firstKey() == 1 &&
                                   this.parts.lastKey() == this.partCount);
    }

    public long getAgeInSeconds() {
        return (System.currentTimeMillis() - this.created) / 1000;
    }

    public String getParameter(String name) {
        if (!this.multiPart || "pn".equals(name) || "callback_id".equals(name))
            return super.getParameter(name);
        StringBuilder value = null;
        for (Map<String, String[]> part : this.parts.values()) {
            String[] piece = part.get(name);
            if (piece != null && piece.length > 0) {
                if (value == null)
                    value = new StringBuilder();
                value.append(piece[0]);
            }
        }
        return value == null ? null : value.toString();
    }
}
