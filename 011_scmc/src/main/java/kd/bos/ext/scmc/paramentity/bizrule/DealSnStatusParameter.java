package kd.bos.ext.scmc.paramentity.bizrule;

/**
 * The parameter of the serial-number status rule: the bill's entry, its serial-number subentry, the
 * serial-number field and the operation.
 */
public class DealSnStatusParameter {

    private String mainEntryKey;
    private String snEntryKey;
    private String snId;
    private String operation;

    public String getMainEntryKey() {
        return mainEntryKey;
    }

    public void setMainEntryKey(String mainEntryKey) {
        this.mainEntryKey = mainEntryKey;
    }

    public String getSnEntryKey() {
        return snEntryKey;
    }

    public void setSnEntryKey(String snEntryKey) {
        this.snEntryKey = snEntryKey;
    }

    public String getSnId() {
        return snId;
    }

    public void setSnId(String snId) {
        this.snId = snId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
