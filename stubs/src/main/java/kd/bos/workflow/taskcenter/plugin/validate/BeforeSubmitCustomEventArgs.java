// Stand-in for the host platform: the approval page is about to submit; a plug-in may cancel it or add confirm tips.
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

public class BeforeSubmitCustomEventArgs extends CustomEventArgs {
    private boolean cancel;
    private boolean showConfirmTips;
    private Map<String, Object> submitParams;

    public BeforeSubmitCustomEventArgs(Object source, String key) {
        super(source, key, "beforeSubmit", null);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isShowConfirmTips() { return showConfirmTips; }
    public void setShowConfirmTips(boolean showConfirmTips) { this.showConfirmTips = showConfirmTips; }
    public Map<String, Object> getSubmitParams() { return submitParams; }
    public void setSubmitParams(Map<String, Object> submitParams) { this.submitParams = submitParams; }
}
