package kd.bos.ext.hr.ruleengine.infos;

/** A result column of a decision table: its index and parameter name. */
public class DecisionParamInfo {

    private Integer index;

    private String name;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
