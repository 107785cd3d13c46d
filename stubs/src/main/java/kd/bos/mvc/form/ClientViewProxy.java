// Stand-in for the host platform: a view's client proxy; what it is asked to send to the client (control methods, field properties, actions) is recorded by the view.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        view.record("client", key + "." + methodName + " " + JSON.toJSONString(args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.record("client", key + "." + property + "=" + JSON.toJSONString(value));
    }

    @Override
    public void addAction(String action, Object args) {
        view.record("client", action + " " + JSON.toJSONString(args));
    }
}
