// Stand-in for the host platform: a class (such as a form-side operation) that gets the data a child form returns.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent evt);
}
