// Stand-in for the host platform: a base data type (scenario kind "basedata"); its number field is "number".
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty = "number";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
