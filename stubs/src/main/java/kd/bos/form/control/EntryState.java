// Stand-in for the host platform: an entry grid's state (its focused row).
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) { this.focusRow = focusRow; }
    public int getFocusRow() { return focusRow; }
}
