/*
 * One decision-table row as two maps from a column key to that cell's own string map, conditions
 * apart from results; both are null until set, and nothing here checks them against the table's
 * columns.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

/** A row of a decision table: its condition and result cells by column. */
public class DecisionTableBodyInfo {

    private Map<String, Map<String, String>> conditionValue;

    private Map<String, Map<String, String>> resultValue;

    public Map<String, Map<String, String>> getConditionValue() {
        return conditionValue;
    }

    public void setConditionValue(Map<String, Map<String, String>> conditionValue) {
        this.conditionValue = conditionValue;
    }

    public Map<String, Map<String, String>> getResultValue() {
        return resultValue;
    }

    public void setResultValue(Map<String, Map<String, String>> resultValue) {
        this.resultValue = resultValue;
    }
}
