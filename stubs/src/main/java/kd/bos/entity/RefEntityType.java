// Stand-in for the host platform: the type of a referenced entity as references see it (name and number properties).
package kd.bos.entity;

public class RefEntityType extends BasedataEntityType {
    private String nameProperty = "name";
    private String numberProperty = "number";

    /** A reference type starts without a table of its own. */
    public RefEntityType(String name) {
        super(name);
        setAlias("");
    }

    public String getNameProperty() { return nameProperty; }
    public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }
    public String getNumberProperty() { return numberProperty; }
    public void setNumberProperty(String numberProperty) { this.numberProperty = numberProperty; }
}
