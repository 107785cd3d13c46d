/*
 * Operation business-rule action that overrides the framework's lifecycle hooks: property
 * preparation, validator registration, and the before, begin, end and after transaction stages.
 * Only endOperationTransaction has a body. It reads the first entity when the batch holds any, and
 * no hook changes data or registers anything.
 */
package kd.bos.ext.scmc.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class CheckInvAccOpAction extends AbstractOpBizRuleAction {

    /**
     * 结束事务动作
     * Description:
     * 执行操作后,数据提交前
     *
     * @param e the e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Checking for null and length below one keeps dataEntities[0] from throwing on an empty
        // batch.
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        DynamicObject dynamicObject = dataEntities[0];
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

    }
}
