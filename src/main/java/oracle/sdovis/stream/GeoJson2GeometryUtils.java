/*
 * Converts a GeoJSON geometry, already parsed into maps and lists, into a 2D JSDOGeometry. The
 * public method picks the gtype from the type name. polygon and add then append, for each point
 * list, one (offset, etype, interpretation) triplet to ei and that list's x and y values to the
 * flat ordinate list o, which all three methods share.
 */
package oracle.sdovis.stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.sdovis.JSDOGeometry;

/**
 * Turns a GeoJSON geometry (as parsed into maps and lists) into a JSDOGeometry.
 */
public class GeoJson2GeometryUtils {

    /**
     * The 2D geometry of a GeoJSON Point, LineString, Polygon or their Multi kinds, in srid; null
     * for another type or malformed coordinates.
     */
    public static JSDOGeometry JsonToSDOGeometry(Map<String, Object> geoJsonGeometry, int srid) {
        try {
            String type = (String) geoJsonGeometry.get("type");
            List<?> c = (List<?>) geoJsonGeometry.get("coordinates");
            List<Integer> ei = new ArrayList<Integer>();
            List<Double> o = new ArrayList<Double>();
            int gtype;
            switch (type) {
            case "Point":
                // A Point keeps its x and y in the point array, with no element info or ordinates.
                return new JSDOGeometry(2001, srid, new double[] {num(c, 0), num(c, 1)}, null, null);
            case "MultiPoint":
                add(ei, o, c, 1, 1);
                // The interpretation becomes the point count, so three points give [1, 1, 3].
                ei.set(2, c.size());
                gtype = 2005;
                break;
            case "LineString":
                add(ei, o, c, 2, 1);
                gtype = 2002;
                break;
            case "MultiLineString":
                for (Object l : c) {
                    add(ei, o, (List<?>) l, 2, 1);
                }
                gtype = 2006;
                break;
            case "Polygon":
                polygon(ei, o, c);
                gtype = 2003;
                break;
            case "MultiPolygon":
                for (Object p : c) {
                    polygon(ei, o, (List<?>) p);
                }
                gtype = 2007;
                break;
            default:
                return null;
            }
            // An empty coordinates list adds no ordinates, so it gives null rather than an empty
            // geometry.
            if (o.isEmpty()) {
                return null;
            }
            return new JSDOGeometry(gtype, srid, null, ei.stream().mapToInt(Integer::intValue).toArray(),
                o.stream().mapToDouble(Double::doubleValue).toArray());
        } catch (RuntimeException e) {
            // A missing or null type, a wrong cast, or a position with fewer than two numbers all
            // end here as null.
            return null;
        }
    }

    private static void polygon(List<Integer> ei, List<Double> o, List<?> rings) {
        for (int i = 0; i < rings.size(); i++) {
            // GeoJSON's first ring is the exterior and gets etype 1003; each later ring is a hole
            // and gets 2003.
            add(ei, o, (List<?>) rings.get(i), i == 0 ? 1003 : 2003, 1);
        }
    }

    /** Adds one element of points pts (each [x, y, ...]). */
    private static void add(List<Integer> ei, List<Double> o, List<?> pts, int etype, int interp) {
        // Offsets are 1-based positions in o, so after 5 points (10 ordinates) the next element
        // starts at 11.
        ei.add(o.size() + 1);
        ei.add(etype);
        ei.add(interp);
        for (Object p : pts) {
            // Only x and y are read, so any third coordinate is dropped.
            o.add(num((List<?>) p, 0));
            o.add(num((List<?>) p, 1));
        }
    }

    private static double num(List<?> p, int i) {
        return ((Number) p.get(i)).doubleValue();
    }
}
