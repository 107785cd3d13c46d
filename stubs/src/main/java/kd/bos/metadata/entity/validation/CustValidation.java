// Stand-in for the host platform: a custom validation's stored parameter text.
package kd.bos.metadata.entity.validation;

public class CustValidation {
    private String parameter;

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
