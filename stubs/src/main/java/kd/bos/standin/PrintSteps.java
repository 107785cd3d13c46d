// Stand-in for the host platform: runs a scenario's "print" step: a print job asks its plug-in for a custom data source's rows, then outputs widgets.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * {"step": "print", "class": plug-in, "main": {field: value}, "dataSource": {"name": …, "queryFields": […]},
 * "totalPages": {"<bill id>": pages}, "widgets": {"<key>": "<text it would show>"}}.
 */
public final class PrintSteps {
    private PrintSteps() {
    }

    public static List<String> run(JSONObject step) {
        List<String> out = new ArrayList<>();
        AbstractPrintPlugin plugin;
        try {
            plugin = (AbstractPrintPlugin) Class.forName(step.getString("class")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        DataRowSet main = new DataRowSet();
        JSONObject values = step.getJSONObject("main");
        if (values != null) values.forEach((k, v) -> main.put(k, new Field(DataStore.key(v))));
        plugin.setMainDataVisitor(main);
        JSONObject pages = step.getJSONObject("totalPages");
        if (pages != null) pages.forEach((k, v) -> plugin.getTotalPageMap().put(k, ((Number) v).intValue()));
        JSONObject ds = step.getJSONObject("dataSource");
        if (ds != null) {
            JSONArray fields = ds.getJSONArray("queryFields");
            List<String> queryFields = new ArrayList<>();
            for (int i = 0; fields != null && i < fields.size(); i++) queryFields.add(fields.getString(i));
            CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource(ds.getString("name"), queryFields, main));
            plugin.loadCustomData(evt);
            out.add("data source " + ds.getString("name") + " rows " + evt.getCustomDataRows());
        }
        JSONObject widgets = step.getJSONObject("widgets");
        if (widgets != null) {
            for (Map.Entry<String, Object> w : widgets.entrySet()) {
                BeforeOutputWidgetEvent evt = new BeforeOutputWidgetEvent(w.getKey(), new TextField(String.valueOf(w.getValue())));
                plugin.beforeOutputWidget(evt);
                out.add("widget " + w.getKey() + " = " + evt.getOutputValue().getValue());
            }
        }
        return out;
    }
}
