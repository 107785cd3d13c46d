/*
 * At the end of the operation transaction, posts each non-null bill to the inventory adjustment
 * account when its invscheme allows. It calls InvAccService in the lts im app twice:
 * collectInvAccData to build the records, then updateInvAcc to apply them. The invscheme flag
 * "syncinvacc" switches posting on. Its "invaccupdate" code picks the triggering operation: "A"
 * save, "B" submit, "C" audit. The other hooks do nothing.
 */
package kd.bos.ext.scmc.bizrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 单据登记库存调整账操作规则
 *
 */
public class RegistInvAccOpAction extends AbstractOpBizRuleAction {

    /**
     * Requests no extra fields. registInvAcc reads invscheme from what the operation already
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
     * Each data entity is handled in turn. Its invscheme decides whether to post, and that entity
     * is collected and sent.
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
                registInvAcc(dynamicObject, e.getOperationKey());
            }
        }
    }

    /**
     * Posts only when syncinvacc is true and the operation key matches the invaccupdate code. For
     * example, code "B" posts on "submit" but not on "audit". An unknown code or a null code or
     * key never posts.
     */
    private void registInvAcc(DynamicObject dynamicObject, String operationKey) {
        DynamicObject invScheme = dynamicObject.getDynamicObject("invscheme");
        if (invScheme == null) {
            return;
        }
        boolean syncInvAcc = invScheme.getBoolean("syncinvacc");
        String invAccUpdate = invScheme.getString("invaccupdate");
        boolean isUpdateInvAcc = false;
        if (syncInvAcc && invAccUpdate != null && operationKey != null) {
            switch(invAccUpdate) {
                case "A":
                    isUpdateInvAcc = "save".equals(operationKey);
                    break;
                case "B":
                    isUpdateInvAcc = "submit".equals(operationKey);
                    break;
                case "C":
                    isUpdateInvAcc = "audit".equals(operationKey);
                    break;
                default:
                    break;
            }
        }
        if (isUpdateInvAcc) {
            // Records are collected first and then passed unchanged to updateInvAcc, one bill at a
            // time.
            DynamicObjectCollection invAccs = (DynamicObjectCollection) DispatchServiceHelper.invokeBizService("lts", "im",
                    "InvAccService", "collectInvAccData", new Object[] { dynamicObject });
            DispatchServiceHelper.invokeBizService("lts", "im",
                    "InvAccService", "updateInvAcc", new Object[] { invAccs });
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

    }

}
