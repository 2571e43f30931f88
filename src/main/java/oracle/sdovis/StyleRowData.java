package oracle.sdovis;

/**
 * One stored style row; StyleFactory.createStyle(StyleRowData, ...) does not build styles from it
 * yet.
 */
public class StyleRowData {
}
