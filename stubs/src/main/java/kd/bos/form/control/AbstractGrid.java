// Stand-in for the host platform: a grid control over an entry; its focused row is the model's current row of that entry.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;

public abstract class AbstractGrid extends Control {
    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(key));
    }

    public void setCellStyle(List<CellStyle> styles) { record("cellStyle=" + styles); }
}
