// Stand-in for the host platform: the form-side operation of an entity; after the server operation it shows the success or the result.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {

    @Override
    protected void afterInvokeOperation(OperationResult result) {
        if (result == null) {
            return;
        }
        if (result.isSuccess()) {
            showSuccessMessage();
        } else if (isShowMessage(result)) {
            getView().showOperationResult(result, getOperateName().toString());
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
