// Stand-in for the host platform: the entry grid control.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
