// Stand-in for the host platform: the edit (control) bound to a field of the form's model.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() { return key; }
    public void setFieldKey(String fieldKey) { this.key = fieldKey; }

    /** The property of the field the edit is bound to. */
    public DynamicProperty getProperty() { return (DynamicProperty) getModel().getProperty(key); }
    /** Shows or hides the edit (the argument names the column on an entry). */
    public void setVisible(String key, boolean visible) { record(key + " visible=" + visible); }
}
