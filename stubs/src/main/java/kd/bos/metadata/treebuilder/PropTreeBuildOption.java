// Stand-in for the host platform: which properties a property tree shows (by class).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private final Object entity;
    private final Class<?> propType;

    public PropTreeBuildOption(Object entity, Class<?> propType) {
        this.entity = entity;
        this.propType = propType;
    }

    public Object getEntity() { return entity; }
    public Class<?> getPropType() { return propType; }
}
