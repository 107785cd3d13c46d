// Stand-in for the host platform: base of a flex field's F7 service; told before an item's F7 list opens.
package kd.bos.form.flex;

import kd.bos.form.field.events.BeforeF7SelectEvent;

public abstract class AbstractFlexBasedataService {
    public void beforeFlexItemF7(BeforeF7SelectEvent e) {
    }
}
