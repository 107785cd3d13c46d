/*
 * Keeps a policy and a parameter-change flag both in its own fields and through the inherited set,
 * and reads each back through the inherited get.
 */
package kd.bos.ext.hr.ruleengine.controls;

/**
 * A rule control bound to a policy, whose parameters may change.
 */
public abstract class ResultControl extends RuleControl {

    String policy;

    /**
     * Starts as TRUE, so before any setter the text handed to get is "true".
     */
    Boolean paramChange = Boolean.TRUE;

    public String getPolicy() {
        return get(policy);
    }

    public void setPolicy(String policy) {
        this.policy = policy;
        set(policy);
    }

    public Boolean getParamChange() {
        return Boolean.parseBoolean(get(paramChange.toString()));
    }

    public void setParamChange(Boolean paramChange) {
        this.paramChange = paramChange;
        set(paramChange.toString());
    }
}
