// Stand-in for the host platform: a control on a form (key, view, click listeners); its state changes are journaled.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.standin.Journal;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public IDataModel getModel() { return view == null ? null : view.getModel(); }
    public void addClickListener(ClickListener listener) { clickListeners.add(listener); }
    public List<ClickListener> getClickListeners() { return clickListeners; }

    /** Records a state the control shows. */
    protected void record(String what) {
        Journal.add("control", key + " " + what);
    }
}
