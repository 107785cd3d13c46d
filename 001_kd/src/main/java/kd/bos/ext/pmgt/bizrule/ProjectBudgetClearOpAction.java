/*
 * Asks the project budget service to update budgets for a bill operation's bills once the
 * operation transaction has ended. onPreparePropertys widens the loaded fields to every field of
 * the bill, so the bills handed on carry full data. endOperationTransaction then passes them with
 * the operation key to the shared doAction default method, naming updateBudgetBatch.
 */
package kd.bos.ext.pmgt.bizrule;

import java.util.List;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * ProjectBudgetClearOpAction：
 * <p> Updates the project budget once the operation transaction has ended.
 *
 */
public class ProjectBudgetClearOpAction extends AbstractOpBizRuleAction implements ProjectBudgetControlOpAction {

    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(ProjectBudgetClearOpAction.class);
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // load every field of the bill
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet()); 
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // With no bills there is nothing to update, so the remote call is skipped.
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }
        doAction(e.getDataEntities(), "updateBudgetBatch", e.getOperationKey());
    }
}
