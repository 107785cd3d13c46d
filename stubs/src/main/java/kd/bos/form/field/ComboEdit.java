// Stand-in for the host platform: a combo field's edit; the items it is given are kept and journaled.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        record("items=" + comboItems);
    }

    public List<ComboItem> getComboItems() { return comboItems; }
}
