// Stand-in for the host platform: a workflow plug-in the engine notifies at a node.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {
    default void notify(AgentExecution execution) {
    }

    /** Whether the bill may pass the node. */
    default boolean validate(kd.bos.dataentity.entity.DynamicObject billInfo, java.util.Map<String, Object> variables) {
        return true;
    }
}
