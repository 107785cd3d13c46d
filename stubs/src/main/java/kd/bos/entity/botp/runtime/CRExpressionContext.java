// Stand-in for the host platform: the context of a conversion rule's formula: the source row it is evaluated on.
package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.formula.ExpressionContext;

public class CRExpressionContext extends ExpressionContext {
    private final DynamicObject activeRow;

    public CRExpressionContext(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }
}
