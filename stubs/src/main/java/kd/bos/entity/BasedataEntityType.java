// Stand-in for the host platform: the entity type of base data (its number field is "number").
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    /** The property of the main org field, when the type names one. */
    public kd.bos.entity.property.MainOrgProp getMainOrgProperty() {
        return getMainOrg() == null ? null : new kd.bos.entity.property.MainOrgProp(getMainOrg());
    }
}
