// Stand-in for the host platform: a node of a workflow model (its type).
package kd.bos.workflow.bpmn.model;

public class FlowElement {
    private String type;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
