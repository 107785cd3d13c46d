// Stand-in for the host platform: designer metadata of a flex panel; its items become the map's "items".
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() { return items; }
    public void setDirection(String direction) { props.put("direction", direction); }
    public void setAlignItems(String alignItems) { props.put("alignItems", alignItems); }
    public void setJustifyContent(String justifyContent) { props.put("justifyContent", justifyContent); }
    public void setGrow(int grow) { props.put("grow", grow); }
    public void setClickable(boolean clickable) { props.put("clickable", clickable); }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Object> children = new ArrayList<>();
        items.forEach(i -> children.add(i.createControl()));
        m.put("items", children);
        return m;
    }
}
