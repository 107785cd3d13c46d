// Stand-in for the host platform: the expression context of a cross-tenant conversion rule's run (its option).
package kd.bos.entity.ctbotp.runtime;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.formula.ExpressionContext;

public class CtCRExpressionContext extends ExpressionContext {
    private final OperateOption option;

    public CtCRExpressionContext(OperateOption option) { this.option = option; }
    public OperateOption getOption() { return option; }
}
