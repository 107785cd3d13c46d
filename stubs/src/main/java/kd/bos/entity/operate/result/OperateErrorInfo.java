// Stand-in for the host platform: an operation error naming its data entity, with a level.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    private String errorLevel = ErrorLevel.Error.name();

    public OperateErrorInfo() {
    }

    /** The first argument is the error's code; callers that give no message of their own see it as the message too. */
    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue) {
        super(null, message, pkValue);
        setLevel(level);
        this.errorCode = message;
    }

    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorLevel getLevel() {
        return errorLevel == null ? null : ErrorLevel.valueOf(errorLevel);
    }

    public void setLevel(ErrorLevel level) {
        this.errorLevel = level == null ? null : level.name();
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
