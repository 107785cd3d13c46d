// Stand-in for the host platform: a base-data field of a form's design, referring to a base entity.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    private String baseEntityId;
    private final List<RefProp> refProps = new ArrayList<>();

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("type", "basedata");
        return editor;
    }

    @Override
    protected FieldEdit createServerEditor() {
        return new BasedataEdit();
    }

    @Override
    protected BasedataProp createDynamicProperty() {
        return new BasedataProp();
    }
}
