// Stand-in for the host platform: a data entity as a validator sees it (a bill, or one of its entry rows).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Object billPkId;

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

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return billPkId;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
