// Stand-in for the host platform: base of list plug-ins: the form plug-in events plus list row clicks.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void listRowClick(ListRowClickEvent evt) {
    }
}
