/*
 * Both lists start empty, so a new instance can be filled through the getters with no setter,
 * while the expression text stays null until set; the setters replace a list outright and can put
 * null back.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/** The condition part of a rule: its conditions and the logical expression over their names. */
public class RuleConditionInfo {

    private List<ConditionInfo> conditionList = new ArrayList<>();

    private List<ConditionExpressInfo> conditionExpressList = new ArrayList<>();

    /**
     * Refers to conditions by name; nothing here checks that each name it uses appears in the
     * lists.
     */
    private String conditionExpressStr;

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    public List<ConditionExpressInfo> getConditionExpressList() {
        return conditionExpressList;
    }

    public void setConditionExpressList(List<ConditionExpressInfo> conditionExpressList) {
        this.conditionExpressList = conditionExpressList;
    }

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }
}
