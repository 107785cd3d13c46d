/*
 * One special-list condition; its index is a primitive int, so an unset index reads 0 rather than
 * null, while param and value stay null until set.
 */
package kd.bos.ext.hr.ruleengine.infos;

/** A condition of a special list: its index, parameter and value. */
public class RosterInfo {

    private int index;

    private String param;

    private String value;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
