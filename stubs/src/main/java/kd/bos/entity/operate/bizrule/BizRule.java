// Stand-in for the host platform: a business rule attached to an operation, with its parameter JSON.
package kd.bos.entity.operate.bizrule;

public class BizRule {
    private final String parameter;

    public BizRule(String parameter) {
        this.parameter = parameter;
    }

    public String getParameter() {
        return parameter;
    }
}
