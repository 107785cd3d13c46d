// Stand-in for the host platform: a control on a form (key, view, click listeners); its state changes are journaled.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.BindingContext;
import kd.bos.bill.OperationStatus;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.standin.Journal;

public class Control {
    protected String key;
    protected IFormView view;
    protected IClientViewProxy clientViewProxy;
    private String lock;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) {
        this.view = view;
        this.clientViewProxy = view == null ? null : (IClientViewProxy) view.getService(IClientViewProxy.class);
    }
    public IDataModel getModel() { return view == null ? null : view.getModel(); }
    public void addClickListener(ClickListener listener) { clickListeners.add(listener); }
    public List<ClickListener> getClickListeners() { return clickListeners; }

    /** Records a state the control shows. */
    protected void record(String what) {
        Journal.add("control", key + " " + what);
    }

    public String getLock() { return lock; }
    public void setLock(String lock) { this.lock = lock; }

    /** Whether the control is locked in this form status (lock lists "new", "edit", "view"). */
    protected boolean isLock(int status, String lock) {
        String name = status == OperationStatus.ADDNEW.ordinal() ? "new" : OperationStatus.values()[status].name().toLowerCase();
        return lock != null && lock.contains(name);
    }

    /** The host tells the control the form's status changed. */
    public void setFormStatus(int status) {
    }

    /** The host binds the control when the form shows its data. */
    public void bindData(BindingContext bindingContext) {
    }
}
