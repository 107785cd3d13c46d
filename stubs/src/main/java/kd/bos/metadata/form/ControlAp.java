// Stand-in for the host platform: a control of a form's design; the runtime builds its client map and its runtime control from it.
package kd.bos.metadata.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.CtlSchemaInfo;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    private String key;
    private String lock;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getLock() { return lock; }
    public void setLock(String lock) { this.lock = lock; }

    /** The control description sent to the client. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>();
        control.put("id", key);
        return control;
    }

    @SuppressWarnings("unchecked")
    protected T createRuntimeControl() {
        return (T) new Control();
    }

    protected boolean getIsCustom() {
        return false;
    }

    protected CtlSchemaInfo getCustomCtlSchemaInfo() {
        return null;
    }
}
