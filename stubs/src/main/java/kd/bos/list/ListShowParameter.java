// Stand-in for the host platform: parameters of a list form (bill form id, single/multi select) on top of FormShowParameter.
package kd.bos.list;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    @Override
    public Map<String, Object> describe() {
        Map<String, Object> m = super.describe();
        m.put("billFormId", billFormId);
        m.put("multiSelect", multiSelect);
        if (listFilterParameter.getFilter() != null) m.put("filter", listFilterParameter.getFilter().toString());
        return m;
    }
}
