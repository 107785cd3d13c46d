// Stand-in for the host platform: the entry grid control.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {

    private int[] selectRows = new int[0];
    private boolean stopUpdateCell;

    /** The rows the user selected in the grid. */
    public int[] getSelectRows() { return selectRows.clone(); }
    public void setSelectRows(int[] selectRows) { this.selectRows = selectRows.clone(); }

    /** The rows of the grid's page: all rows of the entry here. */
    public EntryData getEntryData() { return new EntryData(0, getModel().getEntryRowCount(key)); }

    public void setStopUpdateCell(boolean stopUpdateCell) {
        this.stopUpdateCell = stopUpdateCell;
        record("stopUpdateCell " + stopUpdateCell);
    }
}
