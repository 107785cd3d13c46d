// Stand-in for the host platform: a field of a form's design; the runtime builds its editor map, server edit and property from it.
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.FieldEdit;

public abstract class Field {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The editor description sent to the client. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("id", key);
        return editor;
    }

    /** The edit that serves this field on the server. */
    protected FieldEdit createServerEditor() {
        return new FieldEdit();
    }

    /** The runtime property of this field. */
    protected abstract DynamicProperty createDynamicProperty();
}
