// Stand-in for the host platform: who answers a confirmation box (a plug-in or a form operation) and the options to pass on.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object owner;
    private final Map<String, String> operateOption = new HashMap<>();

    public ConfirmCallBackListener(String callBackId, Object owner) { this.callBackId = callBackId; this.owner = owner; }
    public String getCallBackId() { return callBackId; }
    public Object getOwner() { return owner; }
    public Map<String, String> getOperateOption() { return operateOption; }
}
