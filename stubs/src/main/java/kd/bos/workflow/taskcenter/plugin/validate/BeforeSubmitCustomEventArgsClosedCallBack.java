// Stand-in for the host platform: the submit fired again after a child form closed; with doSubmitTask set the task is submitted.
package kd.bos.workflow.taskcenter.plugin.validate;

public class BeforeSubmitCustomEventArgsClosedCallBack extends BeforeSubmitCustomEventArgs {
    private boolean doSubmitTask;

    public BeforeSubmitCustomEventArgsClosedCallBack(Object source, String key, String eventName, String eventArgs) {
        super(source, key);
    }

    public boolean isDoSubmitTask() { return doSubmitTask; }
    public void setDoSubmitTask(boolean doSubmitTask) { this.doSubmitTask = doSubmitTask; }
}
