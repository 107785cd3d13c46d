package kd.bos.ext.scmc.paramentity.bizrule;

import java.util.List;
import java.util.Map;

/**
 * The parameter of the send-inventory-bill-message rule: how many properties of a referenced object are
 * listed, the separator, the fields sent and the receiver field.
 */
public class SendInvBillMsgParameter {

    private String entryFieldCount;
    private String separator;
    private List<Map<String, Object>> fields;
    private String receiver;

    public String getEntryFieldCount() {
        return entryFieldCount;
    }

    public void setEntryFieldCount(String entryFieldCount) {
        this.entryFieldCount = entryFieldCount;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public List<Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, Object>> fields) {
        this.fields = fields;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
}
