package oracle.sdovis.ds;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.ThemeCache;
import oracle.sdovis.TileLayerCache;

/**
 * A folder of catalog files. Its JSON config file names, relative to the folder, the styles file
 * ("styles"), the themes file ("themes"), the tile layers file ("tile_layers") and the GeoJSON
 * file of each theme ("data": theme name to file, names ignore case).
 */
public class CatalogDataSource implements DataSourceI {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern EPSG = Pattern.compile("EPSG:+(\\d+)$");
    private final String name;
    private final Path folder;
    private final Map<String, Object> config;
    private final Map<String, String> dataFiles = new HashMap<>();
    private boolean closed = false;
    private StyleCache styleCache;
    private ThemeCache themeCache;
    private SRSCache srsCache;
    private TileLayerCache tileLayerCache;

    /** Reads the config file; an unreadable one fails the registration. */
    @SuppressWarnings("unchecked")
    public CatalogDataSource(String name, String folder, String configFile) throws IOException {
        this.name = name;
        this.folder = Paths.get(folder);
        this.config = JSON.readValue(this.folder.resolve(configFile).toFile(), Map.class);
        Map<String, String> data = (Map<String, String>)this.config.get("data");
        if (data != null)
            data.forEach((theme, file) -> this.dataFiles.put(theme.toUpperCase(), file));
    }

    private String file(String key) {
        Object f = this.config.get(key);
        return f == null ? null : this.folder.resolve(f.toString()).toString();
    }

    public String getStylesFileName() {
        return file("styles");
    }

    public String getThemesFileName() {
        return file("themes");
    }

    public String getTileLayersFileName() {
        return file("tile_layers");
    }

    /**
     * The features of a theme's GeoJSON file: "srs" (the EPSG code its "crs" names, else 4326) and
     * "features", a list of maps with "_id" (the feature's id), "geometry" and "properties"
     * (only those named in propertyNames, or all when it is null). Null for a theme without a file.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getGeoJsonData(String themeName, String[] propertyNames) throws IOException {
        String f = this.dataFiles.get(themeName.toUpperCase());
        if (f == null)
            return null;
        Map<String, Object> geoJson = JSON.readValue(this.folder.resolve(f).toFile(), Map.class);
        int srid = 4326;
        Map<String, Object> crs = (Map<String, Object>)geoJson.get("crs");
        if (crs != null && crs.get("properties") instanceof Map) {
            Matcher m = EPSG.matcher(String.valueOf(((Map<String, Object>)crs.get("properties")).get("name")));
            if (m.find())
                srid = Integer.parseInt(m.group(1));
        }
        ArrayList<Object> features = new ArrayList<>();
        for (Map<String, Object> in : (List<Map<String, Object>>)geoJson.getOrDefault("features", List.of())) {
            Map<String, Object> out = new HashMap<>();
            out.put("_id", in.get("id"));
            out.put("geometry", in.get("geometry"));
            Map<String, Object> props = (Map<String, Object>)in.get("properties");
            if (props != null && propertyNames != null)
                props.keySet().retainAll(List.of(propertyNames));
            out.put("properties", props);
            features.add(out);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("srs", srid);
        result.put("features", features);
        return result;
    }

    public String getName() {
        return this.name;
    }

    public void close() {
        this.closed = true;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public StyleCache getStyleCache() {
        return this.styleCache;
    }

    public SRSCache getSRSCache() {
        return this.srsCache;
    }

    public void setStyleCache(StyleCache c) {
        this.styleCache = c;
    }

    public void setThemeCache(ThemeCache c) {
        this.themeCache = c;
    }

    public void setSRSCache(SRSCache c) {
        this.srsCache = c;
    }

    public void setTileLayerCache(TileLayerCache c) {
        this.tileLayerCache = c;
    }
}
