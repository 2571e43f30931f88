package oracle.sdovis;

import oracle.mapviewer.share.style.TruetypeFont;
import oracle.sdovis.style.Style;

/**
 * Where a data source keeps its named styles and fonts; StyleCache loads from it what it lacks.
 */
public interface StyleStore {
    /**
     * The style stored under name (upper case), or null when there is none.
     */
    Style getStyleObject(String name) throws DataException;

    /**
     * The font stored under name (upper case), or null when there is none.
     */
    TruetypeFont getTTFont(String name) throws DataException;
}
