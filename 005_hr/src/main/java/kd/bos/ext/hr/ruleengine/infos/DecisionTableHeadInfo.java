/*
 * The column lists of a decision table, conditions apart from results; each entry carries its own
 * index, so list order and column order need not agree, and both lists are null until set.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

/** The columns of a decision table. */
public class DecisionTableHeadInfo {

    private List<DecisionConditionParamInfo> conditionParams;

    private List<DecisionParamInfo> resultParams;

    public List<DecisionConditionParamInfo> getConditionParams() {
        return conditionParams;
    }

    public void setConditionParams(List<DecisionConditionParamInfo> conditionParams) {
        this.conditionParams = conditionParams;
    }

    public List<DecisionParamInfo> getResultParams() {
        return resultParams;
    }

    public void setResultParams(List<DecisionParamInfo> resultParams) {
        this.resultParams = resultParams;
    }
}
