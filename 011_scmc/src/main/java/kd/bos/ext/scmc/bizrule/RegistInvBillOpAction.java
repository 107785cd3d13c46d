/*
 * At the end of the operation transaction, sends each non-null bill to the addInvBill method of
 * InvBillService in the lts im app, adding it to the inventory adjustment log. The bill's
 * invscheme must have "syncinvbill" set. Like the account rule, it reads the "invaccupdate" code
 * to pick the triggering operation: "A" save, "B" submit, "C" audit. The other hooks do nothing.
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
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 单据登记库存调整日志操作规则
 *
 */
public class RegistInvBillOpAction extends AbstractOpBizRuleAction {

    /**
     * Requests no extra fields. registInvBill reads invscheme from what the operation already
     * loaded, and skips a bill whose invscheme is null.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }

    /**
     * Each data entity is handled in turn. Its invscheme decides whether a log entry is added, and
     * that entity is sent.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null array is ignored, and so is any null element in the loop below.
        if (dataEntities == null) {
            return;
        }
        for (DynamicObject dynamicObject : dataEntities) {
            if (dynamicObject != null) {
                registInvBill(dynamicObject, e.getOperationKey());
            }
        }
    }

    /**
     * Gates on syncinvbill, but the trigger operation comes from the same invaccupdate code the
     * account rule uses. For example, code "C" logs on "audit" only. An unknown code or a null
     * code or key never logs.
     */
    private void registInvBill(DynamicObject dynamicObject, String operationKey) {
        DynamicObject invScheme = dynamicObject.getDynamicObject("invscheme");
        if (invScheme == null) {
            return;
        }
        boolean syncInvBill = invScheme.getBoolean("syncinvbill");
        String invAccUpdate = invScheme.getString("invaccupdate");
        boolean isUpdateInvBill = false;
        if (syncInvBill && invAccUpdate != null && operationKey != null) {
            switch(invAccUpdate) {
                case "A":
                    isUpdateInvBill = "save".equals(operationKey);
                    break;
                case "B":
                    isUpdateInvBill = "submit".equals(operationKey);
                    break;
                case "C":
                    isUpdateInvBill = "audit".equals(operationKey);
                    break;
                default:
                    break;
            }
        }
        if (isUpdateInvBill) {
            // The whole bill is sent, not extracted records, and the service's return value is
            // ignored.
            DispatchServiceHelper.invokeBizService("lts", "im",
                    "InvBillService", "addInvBill", new Object[] { dynamicObject });
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }

}
