// Stand-in for the host platform: a bill's link settings, from the link entries of its type in the scenario.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.EntityType;
import kd.bos.standin.DataStore;

public class ConvertMetaServiceHelper {
    public static LinkSetElement loadLinkSet(String entityNumber) {
        MainEntityType t = DataStore.type(entityNumber);
        if (t == null) {
            return null;
        }
        LinkSetElement set = new LinkSetElement();
        for (EntityType e : t.getAllEntities().values()) {
            if (e instanceof LinkEntryType) {
                LinkSetItemElement item = new LinkSetItemElement();
                item.setParentEntityKey(e.getParent().getName());
                item.setLinkEntityKey(e.getName());
                set.getItems().add(item);
            }
        }
        return set;
    }
}
