/*
 * One condition of a rule held as plain strings, each null until set and never checked here;
 * RuleConditionInfo lists these and its expression refers to them by name.
 */
package kd.bos.ext.hr.ruleengine.infos;

/** A condition of a rule: its name (T01...), parameter, operator, value type and value. */
public class ConditionInfo {

    private String name;

    private String param;

    /**
     * Kept as text rather than as ParamTypeEnum, so any value, even one the enum lacks, is stored
     * as given.
     */
    private String paramType;

    private String operators;

    private String valueType;

    /**
     * Text whatever the parameter type, so numbers and dates must be held as strings.
     */
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
