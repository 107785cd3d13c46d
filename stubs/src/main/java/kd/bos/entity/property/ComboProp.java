// Stand-in for the host platform: a combo field's property (its items; filtered as an enum).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() { return comboItems; }
    @Override public String getFilterControlType() { return "enum"; }
}
