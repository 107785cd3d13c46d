// Stand-in for the host platform: a view's client proxy; each action sent to the client is recorded by the view.
package kd.bos.mvc.form;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public ClientViewProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String action, Object args) {
        view.record("client", action + " " + JSON.toJSONString(args));
    }
}
