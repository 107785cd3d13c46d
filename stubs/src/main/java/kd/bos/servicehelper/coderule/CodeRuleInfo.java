// Stand-in for the host platform: an entity's numbering rule.
package kd.bos.servicehelper.coderule;

public class CodeRuleInfo {
    private final String entityNumber;

    public CodeRuleInfo(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
