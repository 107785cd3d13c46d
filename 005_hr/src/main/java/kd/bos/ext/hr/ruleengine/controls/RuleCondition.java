package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.BindingContext;

/**
 * The condition control of a rule: a condition control whose parameters include the scene's
 * targets, bound to a policy.
 */
public class RuleCondition extends TargetCondition {

    String policy;

    Boolean showValueType = Boolean.TRUE;

    @Override
    public void bindData(BindingContext bindingContext) {
        super.bindData(bindingContext);
        updateControlData("showValueType", getShowValueType());
    }

    @Override
    public Boolean getContainTarget() {
        return Boolean.parseBoolean(get("true"));
    }

    public String getPolicy() {
        return get(policy);
    }

    public void setPolicy(String policy) {
        this.policy = policy;
        set(policy);
    }

    public Boolean getShowValueType() {
        return Boolean.parseBoolean(get(showValueType.toString()));
    }

    public void setShowValueType(Boolean showValueType) {
        this.showValueType = showValueType;
        set(showValueType.toString());
    }
}
