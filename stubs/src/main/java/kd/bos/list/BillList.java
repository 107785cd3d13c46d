// Stand-in for the host platform: the bill list control of a list view (its selected rows and select-all listeners; filters and refreshes are journaled).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final List<Consumer<ListRowSelectAllEvent>> selectAllListeners = new ArrayList<>();

    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    /** The entity the list shows. */
    public String getEntityId() {
        return view instanceof IListView ? ((IListView) view).getBillFormId() : view == null ? null : view.getEntityId();
    }

    public ListModel getListModel() {
        return new ListModel(getEntityId());
    }

    public String getListGridViewKey() {
        return key + "_gridview";
    }

    public void setFilter(QFilter filter) {
        record("filter " + filter);
    }

    public void refresh() {
        record("refresh");
    }

    public void refreshData() {
        record("refresh data");
    }

    public void addListRowSelectAllListeners(Consumer<ListRowSelectAllEvent> listener) {
        selectAllListeners.add(listener);
    }

    /** All rows were ticked: the listeners hear it. */
    public void selectAll() {
        ListRowSelectAllEvent e = new ListRowSelectAllEvent(this);
        selectAllListeners.forEach(l -> l.accept(e));
    }

    /** The list's model: its entity. */
    public static class ListModel {
        private final String entityId;

        ListModel(String entityId) {
            this.entityId = entityId;
        }

        public String getEntityId() {
            return entityId;
        }

        public MainEntityType getDataEntityType() {
            return EntityMetadataCache.getDataEntityType(entityId);
        }
    }
}
