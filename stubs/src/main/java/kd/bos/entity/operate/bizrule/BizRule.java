// Stand-in for the host platform: a business rule attached to an operation, with its parameter JSON.
package kd.bos.entity.operate.bizrule;

public class BizRule extends OpBizRule {
    private final String parameter;

    public BizRule(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public String getParameter() {
        return parameter;
    }
}
