// Stand-in for the host platform: base of print plug-ins: the events of a print run, the pages per bill and the main data row.
package kd.bos.print.core.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public class AbstractPrintPlugin {
    private Map<String, Integer> totalPageMap = new LinkedHashMap<>();
    private DataRowSet mainDataVisitor;

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }

    public Map<String, Integer> getTotalPageMap() { return totalPageMap; }
    public DataRowSet getMainDataVisitor() { return mainDataVisitor; }
    public void setMainDataVisitor(DataRowSet mainDataVisitor) { this.mainDataVisitor = mainDataVisitor; }
}
