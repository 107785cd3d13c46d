/*
 * Holds the default method that the budget operation actions share to call the remote
 * ProjectBudgetService in the pmgt/pmbs app, passing a list of bills and the operation key. The
 * call runs inside a TX.requiresNew transaction, so it commits or rolls back apart from any
 * surrounding transaction. Any exception marks that transaction for rollback, is logged, and is
 * rethrown as a KDBizException. Its text comes from a localized resource, with the original
 * message formatted in when there is one.
 */
package kd.bos.ext.pmgt.bizrule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public interface ProjectBudgetControlOpAction {

    /**
     * Logger
     */
    public final Log log = LogFactory.getLog(ProjectBudgetControlOpAction.class);

    /**
     * Returns quietly on an empty batch or a missing method name or operation key, so no remote
     * call is made.
     */
    default void doAction(DynamicObject[] bills, String methodName, String operationKey) {
        if (bills == null || bills.length == 0 || methodName == null || operationKey == null) {
            return;
        }
        
        // the budget service runs in its own transaction
        try(TXHandle h = TX.requiresNew()) {
            try {
                // convert array to list
                List<DynamicObject> billList = Arrays.stream(bills).collect(Collectors.toList());
                
                DispatchServiceHelper.invokeBizService("pmgt", "pmbs", "ProjectBudgetService", methodName,
                        new Object[] { billList, operationKey });
                
            } catch (Exception ex) {
                // Marking rollback before rethrowing makes the new transaction discard whatever
                // was written before the failure.
                h.markRollback();
                
                log.error("updateBudgetError：", ex);
                
                // String.format would turn a null message into the text "null", so a separate
                // resource string covers that case.
                if (ex.getMessage() == null) {
                    throw new KDBizException(
                            ResManager.loadKDString("\u8c03\u7528\u9879\u76ee\u4e91\u201c\u9879\u76ee\u9884\u7b97\u63a5\u53e3\u201d\u5931\u8d25\uff0c\u8fd4\u56de\u5f02\u5e38\u4fe1\u606f\u4e3a\u7a7a\u3002", "ProjectBudgetControlOpAction_0",
                                    "bos-ext-fi"));
                }
                
                throw new KDBizException(String.format(
                        ResManager.loadKDString("\u8c03\u7528\u9879\u76ee\u4e91\u201c\u9879\u76ee\u9884\u7b97\u63a5\u53e3\u201d\u62a5\u9519\uff0c\u62a5\u9519\u4fe1\u606f\uff1a%s\u3002", "ProjectBudgetControlOpAction_1",
                                "bos-ext-fi"), ex.getMessage()));
            }
        }
    }
}
