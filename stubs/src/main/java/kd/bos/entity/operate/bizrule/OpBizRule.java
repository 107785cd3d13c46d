// Stand-in for the host platform: an operation's business rule, as its actions see it (its parameter JSON).
package kd.bos.entity.operate.bizrule;

public abstract class OpBizRule {
    public abstract String getParameter();
}
