/*
 * Holds one feature's drawing data (identity, geometry, style names and styles, label text and
 * label styles, attribute arrays, rendering rules and two flags) in plain fields, read and written
 * through the StyledFeatureI accessors. Each setter simply stores its argument, with no checks and
 * no copying. Several values have only a setter here, so they are written on this class but read
 * back only through unshown code, if at all. clone is the one method that builds a new object.
 */
package oracle.sdovis;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.style.Style;
import oracle.sdovis.text.AnnotationText;

/**
 * The plain styled feature.
 */
public class StyledFeature implements StyledFeatureI, Cloneable {
    private String id;
    private JSDOGeometry geometry;
    private String dataSource;
    private String themeName;
    private String featureStyleName;
    private Style featureStyle;
    private String label;
    private String translatedLabel;
    private String labelStyleName;
    private AnnotationText annotationText;
    private String leaderLineStyleName;
    private Style leaderLineStyle;
    private Field[] renderableAttributes;
    private Field[] identifiableAttributes;
    private RenderingRule[] renderingRules;
    private boolean shapeSimplified;
    private boolean allowNakedPoints;

    /** A shallow copy: changing its geometry leaves this one alone. */
    @Override
    public StyledFeature clone() {
        try {
            // Object.clone copies every field by reference, so the copy shares the Style objects
            // and the three arrays with this feature; reassigning a field on either one leaves the
            // other alone, but changing an array slot shows in both.
            return (StyledFeature) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached, since this class implements Cloneable; it only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public String getID() {
        return this.id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public JSDOGeometry getGeometry() {
        return this.geometry;
    }

    public void setGeometry(JSDOGeometry g) {
        this.geometry = g;
    }

    public String getDataSource() {
        return this.dataSource;
    }

    public void setDataSource(String ds) {
        this.dataSource = ds;
    }

    public void setThemeName(String name) {
        this.themeName = name;
    }

    public String getFeatureStyleName() {
        return this.featureStyleName;
    }

    public void setFeatureStyleName(String name) {
        this.featureStyleName = name;
    }

    public void setFeatureStyle(Style s) {
        this.featureStyle = s;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTranslatedLabel(String label) {
        this.translatedLabel = label;
    }

    public String getLabelStyleName() {
        return this.labelStyleName;
    }

    public void setLabelStyleName(String name) {
        this.labelStyleName = name;
    }

    public void setAnnotationTextLabel(AnnotationText t) {
        this.annotationText = t;
    }

    public void setLabelLeaderLineStyleName(String name) {
        this.leaderLineStyleName = name;
    }

    public void setLabelLeaderLineStyle(Style s) {
        this.leaderLineStyle = s;
    }

    public Field[] getRenderableAttributes() {
        return this.renderableAttributes;
    }

    /**
     * The caller's array is kept as is, so later changes the caller makes to it show in this
     * feature and in its clones.
     */
    public void setRenderableAttributes(Field[] f) {
        this.renderableAttributes = f;
    }

    public Field[] getIdentifiableAttributes() {
        return this.identifiableAttributes;
    }

    public void setIdentifiableAttributes(Field[] f) {
        this.identifiableAttributes = f;
    }

    public RenderingRule[] getRenderingRules() {
        return this.renderingRules;
    }

    public void setRenderingRules(RenderingRule[] r) {
        this.renderingRules = r;
    }

    public boolean isShapeSimplified() {
        return this.shapeSimplified;
    }

    /**
     * Only records the flag; the geometry itself is not altered here.
     */
    public void setShapeSimplified(boolean b) {
        this.shapeSimplified = b;
    }

    public void setAllowNakedPoints(boolean b) {
        this.allowNakedPoints = b;
    }
}
