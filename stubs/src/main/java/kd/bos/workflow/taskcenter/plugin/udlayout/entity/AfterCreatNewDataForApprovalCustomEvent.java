// Stand-in for the host platform: the approval page created its data for a workflow node.
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.workflow.bpmn.model.FlowElement;

public class AfterCreatNewDataForApprovalCustomEvent extends CustomEventArgs {
    private final FlowElement flowElement;

    public AfterCreatNewDataForApprovalCustomEvent(Object source, FlowElement flowElement) {
        super(source, "afterCreatNewDataForApproval", "afterCreatNewDataForApproval", null);
        this.flowElement = flowElement;
    }

    public FlowElement getFlowElement() { return flowElement; }
}
