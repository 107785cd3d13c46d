// Stand-in for the host platform: a tab container; selecting a tab page reaches its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) { listeners.add(listener); }

    /** The user selects a tab page. */
    public void select(String tabKey) {
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(e));
    }
}
