// Stand-in for the host platform: a data entity as a validator sees it (a bill, or one of its entry rows).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Object billPkId;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, Object billPkId) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.billPkId = billPkId;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The index of the bill within the operation's data. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    /** The bill's number: the billno of the bill this entity (or row) belongs to. */
    public String getBillNo() {
        Object o = dataEntity;
        while (o instanceof DynamicObject && !((DynamicObject) o).getDataEntityType().getProperties().containsKey("billno")) {
            o = ((DynamicObject) o).getParent();
        }
        return o instanceof DynamicObject ? ((DynamicObject) o).getString("billno") : null;
    }

    public Object getBillPkId() {
        return billPkId;
    }

    /** A value the host keeps beside the entity (a conversion's "ConvertSource": the target's source rows), else the entity's field. */
    public Object getValue(String key) {
        if (values.containsKey(key) || !dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return values.get(key);
        }
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
