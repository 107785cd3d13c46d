// Stand-in for the host platform: runs a scenario's "workflow" step: the engine notifies a workflow plug-in at a node.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/** {"step": "workflow", "class": plug-in, "entityNumber": …, "businessKey": …, "variables": {…}}: notify, then the process variables. */
public final class WorkflowSteps {
    private WorkflowSteps() {
    }

    public static List<String> run(JSONObject step) {
        Map<String, Object> variables = new LinkedHashMap<>();
        if (step.getJSONObject("variables") != null) {
            variables.putAll(step.getJSONObject("variables"));
        }
        AgentExecution execution = new AgentExecution() {
            @Override
            public Object getVariable(String name) {
                return variables.get(name);
            }

            @Override
            public void setVariable(String name, Object value) {
                variables.put(name, value);
                Journal.add("workflow", "variable " + name + " = " + JSON.toJSONString(value));
            }

            @Override
            public String getBusinessKey() {
                return step.getString("businessKey");
            }

            @Override
            public String getEntityNumber() {
                return step.getString("entityNumber");
            }
        };
        try {
            IWorkflowPlugin plugin = (IWorkflowPlugin) Class.forName(step.getString("class")).getDeclaredConstructor().newInstance();
            plugin.notify(execution);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        List<String> out = new ArrayList<>();
        out.add("notified; variables " + JSON.toJSONString(variables));
        return out;
    }

    /**
     * {"step": "workflow", "class": plug-in, "bill": {"entity": …, "id": …} | null, "variables": {…}}: the engine
     * asks the plug-in to validate the bill at a node; prints its answer and the bill afterwards.
     */
    public static List<String> validate(JSONObject step) {
        JSONObject ref = step.getJSONObject("bill");
        kd.bos.dataentity.entity.DynamicObject bill = ref == null ? null : DataStore.find(ref.getString("entity"), ref.get("id"));
        Map<String, Object> variables = new LinkedHashMap<>();
        if (step.getJSONObject("variables") != null) {
            variables.putAll(step.getJSONObject("variables"));
        }
        boolean ok;
        try {
            IWorkflowPlugin plugin = (IWorkflowPlugin) Class.forName(step.getString("class")).getDeclaredConstructor().newInstance();
            ok = plugin.validate(bill, variables);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        List<String> out = new ArrayList<>();
        out.add("validate: " + ok + (bill == null ? "" : "; bill " + JSON.toJSONString(bill)));
        return out;
    }

    /**
     * {"step": "notification", "class": click handler, "id": notification id, "button": key, "mainView": true}: the user
     * clicks a button of a notification shown in a form (inside the app's main view when "mainView" is true).
     */
    public static List<String> click(JSONObject step) {
        kd.bos.mvc.form.FormView view = new kd.bos.mvc.form.FormView();
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("notification");
        view.initialize(p, null, null);
        if (step.getBooleanValue("mainView")) {
            kd.bos.mvc.form.FormView main = new kd.bos.mvc.form.FormView();
            kd.bos.form.FormShowParameter mp = new kd.bos.form.FormShowParameter();
            mp.setFormId("main");
            main.initialize(mp, null, null);
            view.setMainView(main);
        }
        try {
            kd.bos.notification.AbstractNotificationClick handler = (kd.bos.notification.AbstractNotificationClick)
                    Class.forName(step.getString("class")).getDeclaredConstructor().newInstance();
            handler.initialize(step.getString("id"), view);
            handler.buttonClick(new kd.bos.notification.events.ButtonClickEventArgs(step.getString("button")));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        List<String> out = new ArrayList<>();
        out.add("clicked " + step.getString("button"));
        return out;
    }
}
