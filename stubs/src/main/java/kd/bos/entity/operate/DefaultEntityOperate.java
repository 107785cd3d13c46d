// Stand-in for the host platform: the form-side operation of an entity; after the server operation it shows a failed result, and the success once the operation closes.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {

    @Override
    protected void afterInvokeOperation(OperationResult result) {
        if (result == null) {
            return;
        }
        if (!result.isSuccess() && isShowMessage(result)) {
            getView().showOperationResult(result, getOperateName().toString());
        }
    }

    @Override
    protected void afterOperationClose(OperationResult result) {
        if (result != null && result.isSuccess()) {
            showSuccessMessage();
        }
    }

    /** The most bills one run of the operation takes (the stand-in runs the selection as one batch). */
    protected int getBatchSize() {
        return Integer.MAX_VALUE;
    }

    protected void showSuccessMessage() {
        getView().showSuccessNotification(getOperateName() + "成功。");
    }
}
