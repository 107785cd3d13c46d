// Stand-in for the host platform: a child form closed; carries the callback's action id and the returned data.
package kd.bos.form.events;

import kd.bos.form.IFormView;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() { return actionId; }
    public Object getReturnData() { return returnData; }
    public IFormView getView() { return (IFormView) getSource(); }
}
