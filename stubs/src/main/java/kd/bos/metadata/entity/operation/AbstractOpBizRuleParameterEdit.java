// Stand-in for the host platform: base of a business-rule action's parameter editor; the host calls checkParameter then getParameter on OK.
package kd.bos.metadata.entity.operation;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractOpBizRuleParameterEdit extends AbstractFormPlugin {
    /** The entity whose operation is being edited (custom param "entityNumber"). */
    public String getEntityNumber() {
        return (String) getView().getFormShowParameter().getCustomParams().get("entityNumber");
    }

    private OpBizRuleElement opBizRule;

    /** The rule being edited, with its stored parameter. */
    public OpBizRuleElement getOpBizRule() {
        return opBizRule;
    }

    public void setOpBizRule(OpBizRuleElement opBizRule) {
        this.opBizRule = opBizRule;
    }

    public String getParameter() {
        return null;
    }

    public boolean checkParameter() {
        return true;
    }
}
