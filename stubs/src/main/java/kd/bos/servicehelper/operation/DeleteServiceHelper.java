// Stand-in for the host platform: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.bos.standin.Journal;

public class DeleteServiceHelper {
    /** Runs the entity's delete operation on the ids, as registered in the scenario. */
    public kd.bos.entity.operate.result.OperationResult deleteOperate(String entityName, Object[] pks, kd.bos.dataentity.OperateOption option) {
        return kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("delete", entityName, pks, option);
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : DataStore.find(entityName, filters, null)) {
            pks.add(o.getPkValue());
        }
        return remove(entityName, pks);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        remove(type.getName(), Arrays.asList(pks));
    }

    public static void delete(String entityName, Object[] pks) {
        remove(entityName, Arrays.asList(pks));
    }

    private static int remove(String entityName, List<Object> pks) {
        int n = DataStore.delete(entityName, pks);
        Journal.add("delete", entityName + " " + pks);
        return n;
    }
}
