// Stand-in for the host platform: the base of business-rule actions, operation plug-ins that get their rule's parameter.
package kd.bos.entity.operate.bizrule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
    private BizRule bizRule;
    /** The type of the bill the operation runs on. */
    protected MainEntityType billEntityType;
    /** The operation's metadata: "key" and "name" ({language: text}). */
    protected Map<String, Object> operateMeta = new HashMap<>();

    public BizRule getBizRule() {
        return bizRule;
    }

    public void setBizRule(BizRule bizRule) {
        this.bizRule = bizRule;
    }

    public void setOperation(MainEntityType billEntityType, Map<String, Object> operateMeta) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
    }
}
