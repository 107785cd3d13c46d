// Stand-in for the host platform: a grid control over an entry; its focused row is the model's current row of that entry.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(key));
    }
}
