package oracle.mapviewer.share.style;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers on style definitions.
 */
public class StyleUtils {
    private static final Pattern CLASS_ATTR = Pattern.compile("class=\"(\\w+)\"");
    private static final List<String> SIMPLE_KINDS =
        List.of("COLOR", "MARKER", "LINE", "AREA", "TEXT");

    /**
     * The style type of a definition: 9 for an AdvancedStyle, else by its first class attribute
     * 1 color, 2 marker, 3 line, 4 area, 5 text; 0 when it is none of these.
     */
    public static int getStyleTypeFromXML(String xml) {
        if (xml == null) {
            return 0;
        }
        if (xml.contains("<AdvancedStyle")) {
            return 9;
        }
        Matcher m = CLASS_ATTR.matcher(xml);
        return m.find() ? SIMPLE_KINDS.indexOf(m.group(1).toUpperCase()) + 1 : 0;
    }
}
