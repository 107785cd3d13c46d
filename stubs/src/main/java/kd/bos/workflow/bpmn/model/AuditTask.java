// Stand-in for the host platform: an approval node of a workflow model, with its advanced app schemes.
package kd.bos.workflow.bpmn.model;

public class AuditTask extends FlowElement {
    private AdvAppSchemeModel advAppSchemeModel;

    public AuditTask() { setType("AuditTask"); }
    public AdvAppSchemeModel getAdvAppSchemeModel() { return advAppSchemeModel; }
    public void setAdvAppSchemeModel(AdvAppSchemeModel advAppSchemeModel) { this.advAppSchemeModel = advAppSchemeModel; }
}
