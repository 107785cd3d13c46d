package kd.bos.ext.hr.ruleengine.infos;

import java.util.Map;

/** A condition column of a decision table: its index, parameter name and operator (opt.value). */
public class DecisionConditionParamInfo {

    private Integer index;

    private String name;

    private Map<String, String> opt;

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

    public Map<String, String> getOpt() {
        return opt;
    }

    public void setOpt(Map<String, String> opt) {
        this.opt = opt;
    }
}
