// Stand-in for the host platform: a text field of a form's design.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.entity.property.TextProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {
    private boolean encrypt;

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("type", "text");
        return editor;
    }

    @Override
    protected FieldEdit createServerEditor() {
        return new TextEdit();
    }

    @Override
    protected TextProp createDynamicProperty() {
        return new TextProp();
    }
}
