package kd.bos.ext.tmc.model;

import java.util.List;
import java.util.Map;

/**
 * Reply of the control dispatch, read from its JSON: the outcome, an error text, per-id errors and
 * the ids of the control records that passed.
 */
public class ControlResult {
    private ResultCode code;
    private String errMsg;
    private Map<Long, String> errIdMsgInfo;
    private List<Long> successIdList;

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Map<Long, String> getErrIdMsgInfo() {
        return errIdMsgInfo;
    }

    public void setErrIdMsgInfo(Map<Long, String> errIdMsgInfo) {
        this.errIdMsgInfo = errIdMsgInfo;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }
}
