// Stand-in for the host platform: the expression context of a conversion rule's run (its option).
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.formula.ExpressionContext;

public class CRExpressionContext extends ExpressionContext {
    private final OperateOption option;

    public CRExpressionContext(OperateOption option) { this.option = option; }
    public OperateOption getOption() { return option; }
}
