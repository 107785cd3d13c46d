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

    private String orgFieldId;
    private String layoutId;
    private Object defValue;
    private String numberProp;
    private boolean editRefProp;
    private boolean showUsed;
    private boolean showFrequent;
    private boolean groupControl;
    private String compareTypeConfig;

    public String getOrgFieldId() { return orgFieldId; }
    public void setOrgFieldId(String orgFieldId) { this.orgFieldId = orgFieldId; }
    public String getLayoutId() { return layoutId; }
    public void setLayoutId(String layoutId) { this.layoutId = layoutId; }
    public Object getDefValue() { return defValue; }
    public void setDefValue(Object defValue) { this.defValue = defValue; }
    public String getNumberProp() { return numberProp; }
    public void setNumberProp(String numberProp) { this.numberProp = numberProp; }
    public boolean isEditRefProp() { return editRefProp; }
    public void setEditRefProp(boolean editRefProp) { this.editRefProp = editRefProp; }
    public boolean isShowUsed() { return showUsed; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
    public boolean isShowFrequent() { return showFrequent; }
    public void setShowFrequent(boolean showFrequent) { this.showFrequent = showFrequent; }
    public boolean isGroupControl() { return groupControl; }
    public void setGroupControl(boolean groupControl) { this.groupControl = groupControl; }
    public String getCompareTypeConfig() { return compareTypeConfig; }
    public void setCompareTypeConfig(String compareTypeConfig) { this.compareTypeConfig = compareTypeConfig; }

    /** The default value as the runtime stores it. */
    protected Object buildFieldDefValue() {
        return defValue;
    }

    /** The host fills the runtime property from the design: its name, then the base-data settings. */
    protected void setDynamicProperty(BasedataProp prop) {
        prop.setName(getKey());
        prop.setDisplayName(getName());
        setBasedataProp(prop);
    }

    protected void setBasedataProp(BasedataProp prop) {
        prop.setBaseEntityId(getBaseEntityId());
    }
}
