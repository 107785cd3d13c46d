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
}
