/*
 * Sends a bill's entity name and string id to the pluginReturn operation of the eb budget control
 * service when its workflow node validates; nothing is read back. A null bill fails, service
 * errors become business exceptions, and getOperation reports pluginreturn.
 */
package kd.bos.ext.fi.eb.wf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * <p>Title:预算回冲 </p>
 */
public class ReturnBudgetWFPlugin extends BudgetWFPlugin {
    @Override
    public boolean validateBalance(DynamicObject billInfo) {
        if (billInfo == null) {
            return false;
        }
        try {
            // Unlike the execute and occupation nodes, the bill is not passed whole and is never
            // modified here.
            DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "pluginReturn", new Object[]{billInfo.getDataEntityType().getName(), billInfo.getString("id")});
        } catch (Throwable e) {
            // An InvocationTargetException inside an UndeclaredThrowableException gives the
            // target's message; other wrapped causes give their own; anything else is rethrown as
            // is.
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
        return "pluginreturn";
    }
}
