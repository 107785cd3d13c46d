/*
 * One result of a rule as four plain strings, the shape of a condition without its name and
 * operator; each is null until set and nothing here checks it.
 */
package kd.bos.ext.hr.ruleengine.infos;

/** A result of a rule: parameter, value type and value. */
public class ResultInfo {

    private String param;

    private String paramType;

    private String valueType;

    /**
     * Text whatever the parameter type.
     */
    private String value;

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
