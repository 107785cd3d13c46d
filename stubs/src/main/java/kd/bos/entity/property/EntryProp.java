// Stand-in for the host platform: an entry's property: its rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    /** The row type, as the host's designer code reads it. */
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp() {
    }

    @Override
    public void setItemType(DynamicObjectType itemType) {
        super.setItemType(itemType);
        _collectionItemPropertyType = itemType;
    }
}
