// Stand-in for the host platform: the "<name>_id" property a base-data field adds to its type; it reads and writes the reference's id.
package kd.bos.standin;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class RefIdProp extends DynamicSimpleProperty {
    private final DynamicComplexProperty ref;

    public RefIdProp(DynamicComplexProperty ref) {
        super(ref.getName() + "_id", Long.class, null);
        this.ref = ref;
    }

    public DynamicComplexProperty getRef() {
        return ref;
    }
}
