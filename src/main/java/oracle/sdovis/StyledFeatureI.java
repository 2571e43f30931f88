package oracle.sdovis;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.style.Style;
import oracle.sdovis.text.AnnotationText;

/**
 * A feature ready to be drawn: geometry, styles, label and attributes.
 */
public interface StyledFeatureI {
    String getID();

    void setID(String id);

    JSDOGeometry getGeometry();

    /** g may be null (attribute-only features). */
    void setGeometry(JSDOGeometry g);

    String getDataSource();

    void setDataSource(String ds);

    void setThemeName(String name);

    String getFeatureStyleName();

    void setFeatureStyleName(String name);

    void setFeatureStyle(Style s);

    String getLabel();

    void setLabel(String label);

    void setTranslatedLabel(String label);

    String getLabelStyleName();

    void setLabelStyleName(String name);

    void setAnnotationTextLabel(AnnotationText t);

    void setLabelLeaderLineStyleName(String name);

    void setLabelLeaderLineStyle(Style s);

    Field[] getRenderableAttributes();

    void setRenderableAttributes(Field[] f);

    /** Slots may be null. */
    Field[] getIdentifiableAttributes();

    void setIdentifiableAttributes(Field[] f);

    RenderingRule[] getRenderingRules();

    void setRenderingRules(RenderingRule[] r);

    boolean isShapeSimplified();

    void setShapeSimplified(boolean b);

    /** Points may be drawn without a marker style. */
    void setAllowNakedPoints(boolean b);
}
