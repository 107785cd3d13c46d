// Stand-in for the host platform: the base of business-rule actions, operation plug-ins that get their rule's parameter.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
    private BizRule bizRule;

    public BizRule getBizRule() {
        return bizRule;
    }

    public void setBizRule(BizRule bizRule) {
        this.bizRule = bizRule;
    }
}
