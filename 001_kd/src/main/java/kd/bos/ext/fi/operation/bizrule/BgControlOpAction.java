package kd.bos.ext.fi.operation.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * An operation rule that hands its bills to the budget control component (epm.eb.BgControlService): the
 * request goes to the named method with the bills' entity, the bills and the operation key; its result may
 * carry warning flags for each bill. A failed operation asks the component to roll its request back.
 */
public interface BgControlOpAction {

    Log BG_LOG = LogFactory.getLog(BgControlOpAction.class);

    /** The component's method that undoes the request. */
    String getRollBackMethod();

    /** Writes the warnings of the component's result onto the bill. */
    void setBillWarningFlag(Object result, DynamicObject bill);

    default void doAction(DynamicObject[] bills, String methodName, String operationKey) {
        Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", methodName,
            new Object[] {bills[0].getDataEntityType().getName(), bills, operationKey});
        for (DynamicObject bill : bills) {
            setBillWarningFlag(result, bill);
        }
    }

    default void rollBack(DynamicObject[] bills, String methodName) {
        if (bills == null || bills.length == 0) {
            return;
        }
        try {
            DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", methodName,
                new Object[] {bills[0].getDataEntityType().getName(), bills});
        } catch (RuntimeException ex) {
            BG_LOG.error("budget rollback failed", ex);
        }
    }
}
