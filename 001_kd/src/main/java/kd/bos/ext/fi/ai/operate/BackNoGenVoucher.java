/*
 * Entity operation that asks the user to confirm cancelling the "do not generate voucher" state
 * for bills. Before it runs, it checks that the entity's blacklist table exists and stops with a
 * tip if it does not.
 */
package kd.bos.ext.fi.ai.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.ConfirmTypes;

public class BackNoGenVoucher extends DefaultEntityOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        String entityName = this.getEntityId();
        // Both the database route and the table name are derived from the entity name, so each
        // entity is checked against its own table.
        boolean exitsTable = DB.exitsTable(DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(entityName)), DapBuildVoucherCommonUtil.getBlackTableName(entityName));
        if (!exitsTable) {
            getView().showTipNotification(ResManager.loadKDString("当前单据类型的“参与生成凭证”参数未勾选，请前往“智能核算机器人>基础设置>凭证模板”维护该参数。", "BackNoGenVoucher_3", "bos-ext-fi"));
            return false;
        }
        return super.beforeInvokeOperation(result);
    }

    public String getConfirmMessage() {
        this.setConfirmTypes(ConfirmTypes.Default);
        return ResManager.loadKDString("确定要取消不生成凭证吗？", "BackNoGenVoucher_2", "bos-ext-fi");
    }

}
