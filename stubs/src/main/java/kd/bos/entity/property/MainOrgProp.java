// Stand-in for the host platform: the property of an entity's main org field.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
    public MainOrgProp() {
    }

    public MainOrgProp(String name) {
        setName(name);
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }
}
