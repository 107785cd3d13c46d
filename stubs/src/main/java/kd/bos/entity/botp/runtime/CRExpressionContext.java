// Stand-in for the host platform: the expression context of a conversion rule's run: its option and the source row a formula is evaluated on.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;

public class CRExpressionContext extends ExpressionContext {
    private final OperateOption option;
    private DynamicObject activeRow;

    public CRExpressionContext(OperateOption option) { this.option = option; }
    public OperateOption getOption() { return option; }
    public DynamicObject getActiveRow() { return activeRow; }
    public void setActiveRow(DynamicObject activeRow) { this.activeRow = activeRow; }
}
