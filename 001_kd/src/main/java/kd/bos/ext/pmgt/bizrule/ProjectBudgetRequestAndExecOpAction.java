/*
 * Checks the project budget and updates it for the same bill operation. The validator registered
 * in onAddValidators asks the budget service whether the bills pass and turns the answer into
 * errors or warnings. After the operation transaction ends, endOperationTransaction hands the
 * bills and operation key to doAction, which calls updateBudgetBatch. onPreparePropertys loads
 * every bill field beforehand, so validation and update both see the full bill.
 */
package kd.bos.ext.pmgt.bizrule;

import java.util.List;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.pmgt.validate.ProjectBudgetUpdateValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * ProjectBudgetRequestAndExecOpAction：
 * <p> Validates the project budget and updates it once the operation transaction has ended.
 *
 */
public class ProjectBudgetRequestAndExecOpAction extends AbstractOpBizRuleAction implements ProjectBudgetControlOpAction {

    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(ProjectBudgetRequestAndExecOpAction.class);
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // load every field of the bill
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet()); 
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // budget validator
        e.addValidator(new ProjectBudgetUpdateValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // No bills means nothing to validate or update, so the remote update is skipped.
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }
        doAction(e.getDataEntities(), "updateBudgetBatch", e.getOperationKey());
    }
}
