// Stand-in for the host platform: parameters of a list form (bill form id, single/multi select) on top of FormShowParameter.
package kd.bos.list;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    @Override
    public Map<String, Object> describe() {
        Map<String, Object> m = super.describe();
        if (!listFilterParameter.toString().isEmpty()) m.put("filter", listFilterParameter.toString());
        if (!getCustPlugins().isEmpty()) m.put("plugins", getCustPlugins());
        m.put("billFormId", billFormId);
        m.put("multiSelect", multiSelect);
        return m;
    }
}
