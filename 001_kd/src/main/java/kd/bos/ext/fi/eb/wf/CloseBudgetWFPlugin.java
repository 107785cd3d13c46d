/*
 * Closes a bill's budget when its workflow node validates, by calling the pluginClose operation of
 * the eb budget control service with the bill's entity name and id. A null bill fails validation,
 * a service error becomes a business exception, and success returns true.
 */
package kd.bos.ext.fi.eb.wf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * <p>Title:关闭预算</p>
 */
public class CloseBudgetWFPlugin extends BudgetWFPlugin {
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
            // Only the entity name and the id as a string are sent, not the bill itself, and no
            // result is read back.
            DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "pluginClose", new Object[]{billInfo.getDataEntityType().getName(), billInfo.getString("id")});
        } catch (Throwable e) {
            // Remote failures arrive wrapped: an InvocationTargetException inside an
            // UndeclaredThrowableException yields the target's message, any other wrapped cause
            // yields its own message, and other throwables propagate unchanged.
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
        return "pluginclose";
    }
}
