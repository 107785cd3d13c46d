package kd.bos.ext.scmc.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The manual reservation used when no old-style reservation scheme is enabled: it hands the bill on the
 * form to the reservation service as the same operation and returns the service's result.
 */
public class ManualReserve extends FormOperate {

    @Override
    protected OperationResult invokeOperation() {
        DynamicObject bill = this.getView().getModel().getDataEntity(true);
        OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
                "MpsReserveService", "dealManualReserve", this.getEntityId(), new DynamicObject[] {bill}, Boolean.FALSE,
                this.getOperateKey());
        return result == null ? new OperationResult() : result;
    }
}
