package kd.bos.ext.hr.ruleengine.infos;

/** A name used in a condition's logical expression. */
public class ConditionExpressInfo {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
