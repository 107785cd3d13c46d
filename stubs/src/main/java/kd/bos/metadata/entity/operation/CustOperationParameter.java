// Stand-in for the host platform: the stored parameter text of a custom operation parameter.
package kd.bos.metadata.entity.operation;

public class CustOperationParameter extends OperationParameter {
    private String parameter;

    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
}
