package kd.bos.ext.hr.metadata.prop;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

/**
 * The property of a field that refers to several rows of a query entity: a collection of rows
 * of the given type.
 */
public class MulQueryProp extends MulBasedataProp {

    private static final long serialVersionUID = 1L;

    public MulQueryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
