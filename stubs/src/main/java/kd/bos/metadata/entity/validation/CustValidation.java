// Stand-in for the host platform: the stored parameter text of a custom validation.
package kd.bos.metadata.entity.validation;

public class CustValidation {
    private String parameter;

    public String getParameter() { return parameter; }
    public void setParameter(String parameter) { this.parameter = parameter; }
}
