/*
 * Fixed styles under reserved BUILTIN names: a highlight colour, an invisible colour, a black line
 * and a circle marker held as shared static instances, plus a point-cluster style that is built
 * anew on each request. Every StyleCache can offer these without reading any data source.
 */
package oracle.sdovis;

import java.awt.Color;

import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.util.XMLDOMParser;

/**
 * The styles every StyleCache holds, whatever its data source stores.
 */
public class BuiltinStyles {
    public static final String highlightColorStyleName = "BUILTIN.HIGHLIGHT";
    /**
     * Alpha 128 of 255 makes this yellow about half transparent.
     */
    public static final Style highlightColorStyle =
        new StyleColor(new Color(255, 255, 0, 128), Color.yellow);

    public static final String invisibleColorStyleName = "BUILTIN.INVISIBLE";
    public static final Style invisibleColorStyle = new StyleColor(null, null);

    public static final String blackLineStyleName = "BUILTIN.BLACK_LINE";
    public static final Style blackLineStyle = new StyleLine(Color.black, 1);

    public static final String circleMarkerStyleName = "BUILTIN.CIRCLE_MARKER";
    public static final Style circleMarkerStyle =
        new StyleMarker("circle", 8, Color.red, Color.black);

    /**
     * This name has no static style; getPointClusterStyle builds it.
     */
    public static final String pointClusterStyleName = "BUILTIN.POINT_CLUSTER";

    /**
     * A new, unresolved point-cluster style: the circle marker sized by the number of points.
     */
    public static VariableMarkerStyle getPointClusterStyle() throws StyleException {
        // Parsed on every call, so each caller gets its own unresolved style; it refers to its
        // base marker only by the name circleMarkerStyleName, not by the circleMarkerStyle object.
        // The buckets give size 12 for point counts from 1 to 10, 18 from 10 to 100 and 24 from
        // 100 up.
        return new VariableMarkerStyle(XMLDOMParser.parseToDoc("<AdvancedStyle>"
            + "<VariableMarkerStyle basemarker=\"" + circleMarkerStyleName + "\"><Buckets>"
            + "<RangedBucket low=\"1\" high=\"10\" size=\"12\"/>"
            + "<RangedBucket low=\"10\" high=\"100\" size=\"18\"/>"
            + "<RangedBucket low=\"100\" size=\"24\"/>"
            + "</Buckets></VariableMarkerStyle></AdvancedStyle>"));
    }
}
