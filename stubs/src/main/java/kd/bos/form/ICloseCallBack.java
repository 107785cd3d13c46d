// Stand-in for the host platform: a class (not a plug-in of the view) that a close callback names gets the child's data.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent evt);
}
