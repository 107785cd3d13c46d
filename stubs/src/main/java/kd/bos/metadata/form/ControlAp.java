// Stand-in for the host platform: designer metadata of a control; createControl() gives the map the client builds it from, createRuntimeControl() the control the runtime binds.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.CtlSchemaInfo;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private String lock;

    public void setKey(String key) { props.put("key", key); }
    public String getKey() { return (String) props.get("key"); }
    public void setName(LocaleString name) { props.put("name", name == null ? null : name.getLocaleValue()); }
    public void setWidth(LocaleString width) { props.put("width", width == null ? null : width.getLocaleValue()); }
    public void setHeight(LocaleString height) { props.put("height", height == null ? null : height.getLocaleValue()); }
    public void setForeColor(String foreColor) { props.put("foreColor", foreColor); }
    public void setBackColor(String backColor) { props.put("backColor", backColor); }
    public void setCustomeStyles(String customeStyles) { props.put("customeStyles", customeStyles); }
    public void setFontSize(int fontSize) { props.put("fontSize", fontSize); }
    public String getLock() { return lock; }
    public void setLock(String lock) { this.lock = lock; }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>(props);
        m.put("type", getClass().getSimpleName());
        return m;
    }

    /** The control the runtime binds on the form. */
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
