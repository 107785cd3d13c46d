// Stand-in for the host platform: parameters of a list form (bill form id, single/multi select) on top of FormShowParameter.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import java.util.Map;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;
    private final List<Object> linkQueryPkIds = new ArrayList<>();
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public void setShowFilter(boolean showFilter) { this.showFilter = showFilter; }
    public void setShowQuickFilter(boolean showQuickFilter) { this.showQuickFilter = showQuickFilter; }
    /** The list shows only these ids. */
    public void addLinkQueryPkId(Object pkId) { linkQueryPkIds.add(pkId); }
    private boolean showUsed;
    private boolean f7ClickByFilter;
    private Object[] selectedRows;

    public boolean isShowUsed() { return showUsed; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
    public boolean isF7ClickByFilter() { return f7ClickByFilter; }
    public void setF7ClickByFilter(boolean f7ClickByFilter) { this.f7ClickByFilter = f7ClickByFilter; }
    public Object[] getSelectedRows() { return selectedRows; }
    public void setSelectedRows(Object[] selectedRows) { this.selectedRows = selectedRows; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter listFilterParameter) { this.listFilterParameter = listFilterParameter; }

    @Override
    public Map<String, Object> describe() {
        Map<String, Object> m = super.describe();
        if (!listFilterParameter.toString().isEmpty()) m.put("filter", listFilterParameter.toString());
        if (!getCustPlugins().isEmpty()) m.put("plugins", getCustPlugins());
        m.put("billFormId", billFormId);
        m.put("multiSelect", multiSelect);
        if (!linkQueryPkIds.isEmpty()) m.put("linkQueryPkIds", linkQueryPkIds);
        if (!showFilter || !showQuickFilter) m.put("showFilter", showFilter && showQuickFilter);
        if (selectedRows != null) m.put("selectedRows", selectedRows);
        return m;
    }
}
