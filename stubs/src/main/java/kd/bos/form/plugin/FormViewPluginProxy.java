// Stand-in for the host platform: fires an event to every plug-in of a view; a workflow submit fired with doSubmitTask and not cancelled submits the task (journaled).
package kd.bos.form.plugin;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Journal;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

public class FormViewPluginProxy {
    private final FormView view;

    public FormViewPluginProxy(FormView view) {
        this.view = view;
    }

    public void fireCustomEvent(CustomEventArgs args) {
        for (AbstractFormPlugin p : view.getPlugins()) {
            p.customEvent(args);
        }
        if (args instanceof BeforeSubmitCustomEventArgs) {
            boolean submit = !((BeforeSubmitCustomEventArgs) args).isCancel() && (!(args instanceof BeforeSubmitCustomEventArgsClosedCallBack)
                    || ((BeforeSubmitCustomEventArgsClosedCallBack) args).isDoSubmitTask());
            Journal.add("workflow", "task on " + view.getPageId() + (submit ? " submitted" : " not submitted"));
        }
    }
}
