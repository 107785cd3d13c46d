/*
 * Runs budget execution for a bill at its workflow node: the whole bill goes to the pluginExecute
 * operation of the eb budget control service, and any field map the service returns is written
 * back onto that same bill through setBillValue. A null bill fails validation, and service errors
 * become business exceptions.
 */
package kd.bos.ext.fi.eb.wf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * <p>Title:预算执行</p>
 */
public class ExecuteBudgetWFPlugin extends BudgetWFPlugin {
    public ExecuteBudgetWFPlugin() {
    }

    /**
     * 预算余额校验
     *
     * @param billInfo 单据
     * @return boolean
     */
    @Override
    public boolean validateBalance(DynamicObject billInfo) {
        if (billInfo == null) {
            return false;
        }
        try {
            // The result is cast unchecked to a field-key map; a null result leaves the bill
            // untouched, and keys the bill lacks are skipped inside setBillValue.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "pluginExecute", new Object[]{billInfo});
            if (result != null) {
                this.setBillValue(result, billInfo);
            }
        } catch (Throwable e) {
            // Unwrap the remote call's wrappers so the user sees the service's own message rather
            // than a reflection wrapper.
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
        return "pluginexecute";
    }
}
