// Stand-in for the host platform: the list view with the rows the scenario selects.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    @Override public ListSelectedRowCollection getSelectedRows() { return selectedRows; }
    @Override public String getBillFormId() { return entityId; }
    public void refresh() { record("form", "refresh list"); }
    @Override public void refreshWithSelected() { record("form", "refresh list " + getPageId()); }
}
