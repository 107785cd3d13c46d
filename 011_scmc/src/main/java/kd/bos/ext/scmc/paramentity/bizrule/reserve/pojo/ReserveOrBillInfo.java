/*
 * Identifies one bill row by four strings. They are filled either through the four-argument
 * constructor or through the setters, and the empty constructor leaves all four null.
 */
package kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo;

/**
 * One bill row to reserve for: the bill's entity, pk, entry row pk and entry key.
 */
public class ReserveOrBillInfo {

    private String entityName;
    /**
     * The bill pk and the row pk are held as text rather than numbers, so a caller with numeric
     * ids turns them into strings before building an instance.
     */
    private String billPk;
    private String entryPk;
    private String entryKey;

    public ReserveOrBillInfo() {
    }

    public ReserveOrBillInfo(String entityName, String billPk, String entryPk, String entryKey) {
        this.entityName = entityName;
        this.billPk = billPk;
        this.entryPk = entryPk;
        this.entryKey = entryKey;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillPk() {
        return billPk;
    }

    public void setBillPk(String billPk) {
        this.billPk = billPk;
    }

    public String getEntryPk() {
        return entryPk;
    }

    public void setEntryPk(String entryPk) {
        this.entryPk = entryPk;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
