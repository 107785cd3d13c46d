// Stand-in for the host platform: the entry grid control: its selected rows, hyperlink and row-click listeners; what it shows is journaled.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener listener) { hyperListeners.add(listener); }
    public void addRowClickListener(RowClickEventListener listener) { rowListeners.add(listener); }
    public int[] getSelectRows() { return selectRows.clone(); }
    public void setSelectRows(int[] rows) { selectRows = rows.clone(); }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        getModel().setEntryCurrentRowIndex(key, focusRow);
        record("selectRows=" + Arrays.toString(rows));
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operateKeys) {
        record("row " + row + " hides " + operationColumnKey + " " + operateKeys);
    }

    /** The edits of the entry's fields. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        IDataEntityProperty entry = getModel().getDataEntityType().getProperties().get(key);
        if (entry instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty p : ((DynamicCollectionProperty) entry).getItemType().getProperties()) {
                FieldEdit edit = new FieldEdit();
                edit.setKey(p.getName());
                edit.setView(view);
                edits.add(edit);
            }
        }
        return edits;
    }

    /** The user clicks a hyperlink cell: the row gets the focus, then the listeners hear of it. */
    public void clickHyperLink(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperListeners).forEach(l -> l.hyperLinkClick(e));
    }

    /** The user ticks rows: they become the selection, the last one the focus, then the row-click listeners hear of it. */
    public void clickRows(int[] rows) {
        selectRows = rows.clone();
        int focus = rows.length == 0 ? 0 : rows[rows.length - 1];
        getModel().setEntryCurrentRowIndex(key, focus);
        RowClickEvent e = new RowClickEvent(this, focus);
        new ArrayList<>(rowListeners).forEach(l -> l.entryRowClick(e));
    }

    /** The rows of the grid's page: all rows of the entry here. */
    public EntryData getEntryData() { return new EntryData(0, getModel().getEntryRowCount(key)); }

    public void setStopUpdateCell(boolean stopUpdateCell) { record("stopUpdateCell " + stopUpdateCell); }
}
