package kd.bos.ext.form.control;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

/**
 * A custom client control: setData sends its payload to the control on the client, which answers with custom events
 * (key, event name, event arguments) that reach the form plug-ins.
 */
public class CustomControl extends Control {

    public void setData(Object data) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod(this.getKey(), "setData", data);
    }
}
