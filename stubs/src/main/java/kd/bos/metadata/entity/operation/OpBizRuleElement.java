// Stand-in for the host platform: the business rule being edited, with its stored parameter.
package kd.bos.metadata.entity.operation;

public class OpBizRuleElement {
    private String parameter;

    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
}
