// Stand-in for the host platform: an entity table's definition (entity number, table id).
package kd.bos.entity.botp.runtime;

public class TableDefine {
    private final String entityNumber;
    private final Long tableId;

    public TableDefine(String entityNumber, Long tableId) {
        this.entityNumber = entityNumber;
        this.tableId = tableId;
    }

    public String getEntityNumber() { return entityNumber; }
    public Long getTableId() { return tableId; }
}
