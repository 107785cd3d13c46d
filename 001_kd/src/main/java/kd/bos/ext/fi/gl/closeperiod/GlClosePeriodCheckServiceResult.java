package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.ext.fi.fcm.CheckResult;

/**
 * The reply of the gl close-check service: whether it ran, its error, and the check's result.
 */
public class GlClosePeriodCheckServiceResult {

    boolean isExcuteSuccess;

    private String errorMsg;

    private CheckResult checkResult;

    public void setIsExcuteSuccess(boolean isExcuteSuccess) {
        this.isExcuteSuccess = isExcuteSuccess;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public CheckResult getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
    }
}
