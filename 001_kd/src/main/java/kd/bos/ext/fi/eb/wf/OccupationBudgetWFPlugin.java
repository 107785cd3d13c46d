/*
 * Occupies budget for a bill at its workflow node by passing the whole bill to the
 * pluginOccupation operation of the eb budget control service. The service may return a map of
 * field keys to values, which setBillValue copies onto the bill, so the bill object is changed in
 * place.
 */
package kd.bos.ext.fi.eb.wf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * <p>Title:预算占用</p>
 */
public class OccupationBudgetWFPlugin extends BudgetWFPlugin {
    public OccupationBudgetWFPlugin() {
    }

    /**
     * Returns false only for a null bill; otherwise true unless the service call throws, in which
     * case the error surfaces as a KDBizException.
     */
    @Override
    public boolean validateBalance(DynamicObject billInfo) {
        if (billInfo == null) {
            return false;
        }
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "pluginOccupation", new Object[]{billInfo});
            if (result != null) {
                this.setBillValue(result, billInfo);
            }
        } catch (Throwable e) {
            // Same unwrapping as the other budget nodes: the deepest known cause's message becomes
            // the KDBizException text.
            if (e instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException utException = (UndeclaredThrowableException) e;
                if (utException.getUndeclaredThrowable() instanceof InvocationTargetException) {
                    InvocationTargetException _exception = (InvocationTargetException) utException.getUndeclaredThrowable();
                    throw new KDBizException(_exception.getTargetException().getMessage());
                } else {
                    throw new KDBizException(utException.getUndeclaredThrowable().getMessage());
                }
            } else {
                throw e;
            }
        }
        return true;
    }

    /**
     * 返回工作流节点对应的操作标识
     *
     * @return java.lang.String
     */
    @Override
    public String getOperation() {
        return "pluginoccupation";
    }
}
