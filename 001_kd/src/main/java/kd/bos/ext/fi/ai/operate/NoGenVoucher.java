/*
 * Marks bills so they take no part in voucher generation, after first checking that the entity's
 * table named by DapBuildVoucherCommonUtil.getBlackTableName exists in the database route derived
 * from the entity name.
 */
package kd.bos.ext.fi.ai.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.ConfirmTypes;

public class NoGenVoucher extends DefaultEntityOperate {

    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        String entityName = getEntityId();
        boolean exitsTable = DB.exitsTable(DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(entityName)),
                DapBuildVoucherCommonUtil.getBlackTableName(entityName));
        // A missing table cancels the operation with a tip pointing to the voucher template
        // setting, and the parent check is not run.
        if (!exitsTable) {
            getView().showTipNotification(ResManager.loadKDString("该单据类型的“参与生成凭证”参数未勾选，请前往“智能核算机器人>基础资料>凭证模板”设置该参数。", "NoGenVoucher_3", "bos-ext-fi"));
            return false;
        }
        return super.beforeInvokeOperation(result);
    }

    public String getConfirmMessage() {
        // The confirm type is set each time the message is requested.
        setConfirmTypes(ConfirmTypes.Default);
        return ResManager.loadKDString("确定要设置单据不生成凭证吗？", "NoGenVoucher_2", "bos-ext-fi");
    }
}
