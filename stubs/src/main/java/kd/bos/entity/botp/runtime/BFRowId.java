// Stand-in for the host platform: the id of one linked row (bill, entry table, entry row).
package kd.bos.entity.botp.runtime;

/**
 * Holds the four row ids as nullable Longs; toString prints billId, tableId and entryId but not
 * mainTableId.
 */
public class BFRowId {
    private Long mainTableId;
    private Long billId;
    private Long tableId;
    private Long entryId;

    public BFRowId() {
    }

    public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    public Long getMainTableId() { return mainTableId; }
    public void setMainTableId(Long mainTableId) { this.mainTableId = mainTableId; }
    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }
    public Long getTableId() { return tableId; }
    public void setTableId(Long tableId) { this.tableId = tableId; }
    public Long getEntryId() { return entryId; }
    public void setEntryId(Long entryId) { this.entryId = entryId; }

    @Override
    public String toString() {
        return "{billId=" + billId + ", tableId=" + tableId + ", entryId=" + entryId + "}";
    }
}
