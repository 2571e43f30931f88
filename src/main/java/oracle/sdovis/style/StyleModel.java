package oracle.sdovis.style;

/**
 * What a style is known by: its name.
 */
public class StyleModel {
    private String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
