// Stand-in for the host platform: the reference type of a known entity: a copy of its properties, alias and route.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefEntityTypeCache {
    public static RefEntityType getRefEntityType(String entityName, boolean all) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityName);
        RefEntityType ref = new RefEntityType(main.getName());
        ref.setAlias(main.getAlias());
        ref.setDBRouteKey(main.getDBRouteKey());
        for (IDataEntityProperty p : main.getProperties()) {
            try {
                ref.registerProperty((DynamicProperty) p.clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
        return ref;
    }
}
