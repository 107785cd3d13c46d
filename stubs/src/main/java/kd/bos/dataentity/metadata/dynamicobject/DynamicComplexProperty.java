// Stand-in for the host platform: a property holding the referenced data entity of another entity type; its id reads as <name>_id.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.standin.DataStore;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private String baseEntityId;
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType != null) {
            return complexType;
        }
        return baseEntityId == null ? null : DataStore.type(baseEntityId);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    public void setComplexType(IDataEntityType complexType) {
        this.complexType = (DynamicObjectType) complexType;
    }
}
