// Stand-in for the host platform: a toolbar or menu item click (the item's key).
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) { super(source); this.itemKey = itemKey; }
}
