package oracle.sdovis.style;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.mapviewer.share.style.TruetypeFont;
import oracle.sdovis.DataException;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyleStore;

/**
 * The styles of a catalog source: its styles file is a JSON object from style name (case is
 * ignored) to the style's XML definition, built through StyleFactory.
 */
public class AllStyleCatalog implements StyleStore {
    private final String dsName;
    private final Map<String, String> styles = new HashMap<>();

    /** A null file name gives a store without styles. */
    @SuppressWarnings("unchecked")
    public AllStyleCatalog(String dsName, String stylesFileName) throws IOException {
        this.dsName = dsName;
        if (stylesFileName != null)
            ((Map<String, String>)new ObjectMapper().readValue(new File(stylesFileName), Map.class))
                .forEach((name, def) -> this.styles.put(name.toUpperCase(), def));
    }

    /** Null when the file has no such style. */
    public Style getStyleObject(String name) throws DataException {
        String def = this.styles.get(name.toUpperCase());
        try {
            return def == null ? null : StyleFactory.createStyle(def, this.dsName, null);
        } catch (Exception e) {
            throw new DataException("cannot build style " + name + " of data source " + this.dsName, e);
        }
    }

    /** A catalog holds no fonts: always null. */
    public TruetypeFont getTTFont(String name) {
        return null;
    }
}
