package kd.bos.ext.scmc.operation.price;

/**
 * Base of the plug-ins an inventory price query names (parameter "pluginname"): told after the query
 * parameters are built, before the prices are written to the bill and after.
 */
public abstract class AbstractInvPriceQueryPlugin {

    private InvPriceQuery op;

    public InvPriceQuery getOp() {
        return op;
    }

    public void setOp(InvPriceQuery op) {
        this.op = op;
    }

    public void afterBuildQueryPraram(Object param) {
    }

    public void beforeFillBill(Object result) {
    }

    public void afterFillBill() {
    }
}
