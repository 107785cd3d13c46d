// Stand-in for the host platform: a running workflow's execution as a plug-in sees it (business key, entity, variables).
package kd.bos.workflow.api;

public interface AgentExecution {
    Object getVariable(String name);

    void setVariable(String name, Object value);

    String getBusinessKey();

    String getEntityNumber();
}
