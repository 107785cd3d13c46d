// Stand-in for the host platform: fired to plug-ins before a form operation runs; its source is the operation; a plug-in may cancel.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    private String cancelMessage;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
    /** The live selection of the list the operation runs on (the same collection the list holds). */
    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public void setListSelectedData(ListSelectedRowCollection listSelectedData) { this.listSelectedData = listSelectedData; }
}
