// Stand-in for the host platform: an operation's result (success, ids done, bill numbers, messages).
package kd.bos.entity.operate.result;

import java.util.HashMap;
import kd.bos.entity.validate.ValidateResultCollection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {
    private boolean success = true;
    private boolean cancelWriteLog;

    public boolean isCancelWriteLog() {
        return cancelWriteLog;
    }

    public void setCancelWriteLog(boolean cancelWriteLog) {
        this.cancelWriteLog = cancelWriteLog;
    }
    private boolean showMessage = true;
    private String message;
    private Object interactionContext;
    private List<Object> successPkIds = new ArrayList<>();
    private Map<Object, String> billNos = new LinkedHashMap<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(Object interactionContext) {
        this.interactionContext = interactionContext;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    /** The errors of validators and of the operation, each naming its data entity. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        // In this stub, only the errors added to allErrorInfo are copied here; anything held in
        // validateResult is left out. The platform's method also gathers the validators' errors,
        // so a test that records refusals only in validateResult finds none here.
        return new ArrayList<>(allErrorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
        success = false;
    }

    /** The validators' part of the result: the ids they refused. */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", successPkIds=" + successPkIds + ", errors=" + allErrorInfo
                + (message == null ? "" : ", message=" + message) + "}";
    }

    private Map<String, String> customData = new HashMap<>();

    public Map<String, String> getCustomData() {
        return customData;
    }
}
