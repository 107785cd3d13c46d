// Stand-in for the host platform: stores data entities in the in-memory store (ids assigned to new ones).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.DataStore;
import kd.bos.standin.Journal;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            DataStore.save(o);
            Journal.add("save", o.getDataEntityType().getName() + " " + o.getPkValue());
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objects.length; i++) objects[i] = (DynamicObject) dataEntities[i];
        return save(objects);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
