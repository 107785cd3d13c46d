// Stand-in for the host platform: the approval page is about to submit the task; a plug-in may cancel.
package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.form.events.CustomEventArgs;

public class BeforeSubmitCustomEventArgs extends CustomEventArgs {
    private boolean cancel;

    public BeforeSubmitCustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source, key, eventName, eventArgs);
    }

    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
