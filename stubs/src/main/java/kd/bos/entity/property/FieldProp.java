// Stand-in for the host platform: a field's property holding a plain value of the field's type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private int features;
    private boolean groupControl;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }

    /** The filter control the list shows for this field; a plain field has none of its own. */
    public String getFilterControlType() {
        return null;
    }

    /** The key and the entry sequence are the system's fields. */
    @Override
    public boolean isSysField() {
        return "id".equalsIgnoreCase(getName()) || "seq".equalsIgnoreCase(getName());
    }

    @Override
    public void setFeatures(int features) {
        this.features = features;
    }

    @Override
    public void setGroupControl(boolean groupControl) {
        this.groupControl = groupControl;
    }
}
