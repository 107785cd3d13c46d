// Stand-in for the host platform: a referenced field shown with a base-data field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefProp extends DynamicProperty {
    public RefProp() {
    }
}
