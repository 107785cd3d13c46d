// Stand-in for the host platform: a plug-in of the approval page that hears its events as custom events.
package kd.bos.workflow.taskcenter.plugin.udlayout.entity;

import kd.bos.form.events.CustomEventArgs;

public interface IApproverPageEventListener {
    void customEvent(CustomEventArgs e);
}
