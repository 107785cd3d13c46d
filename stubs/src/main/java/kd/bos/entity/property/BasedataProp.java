// Stand-in for the host platform: a base-data (reference) field's property: holds the referenced object, its id under <name>_id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle, ICompareTypeConfig {
    private String orgProp;
    private String displayProp;
    private String editSearchProp;
    private String numberProp;
    private String layoutId;
    private Object defValue;
    private Object defValue2;
    private boolean showUsed;
    private String compareTypeConfig;
    private int features;
    private boolean groupControl;

    public BasedataProp() {
    }

    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public String getEditSearchProp() { return editSearchProp; }
    public void setEditSearchProp(String editSearchProp) { this.editSearchProp = editSearchProp; }
    public String getNumberProp() { return numberProp; }
    public void setNumberProp(String numberProp) { this.numberProp = numberProp; }
    public String getLayoutId() { return layoutId; }
    public void setLayoutId(String layoutId) { this.layoutId = layoutId; }
    public Object getDefValue() { return defValue; }
    public void setDefValue(Object defValue) { this.defValue = defValue; }
    public Object getDefValue2() { return defValue2; }
    public void setDefValue2(Object defValue2) { this.defValue2 = defValue2; }
    public boolean isShowUsed() { return showUsed; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
    @Override public String getCompareTypeConfig() { return compareTypeConfig; }
    @Override public void setCompareTypeConfig(String compareTypeConfig) { this.compareTypeConfig = compareTypeConfig; }
    @Override public boolean isSysField() { return false; }
    @Override public void setFeatures(int features) { this.features = features; }
    @Override public void setGroupControl(boolean groupControl) { this.groupControl = groupControl; }

    /** The text shown for a referenced object: its display property, else its name. */
    public String getDisplayValue(Object basedataObj) {
        if (!(basedataObj instanceof DynamicObject)) {
            return null;
        }
        DynamicObject o = (DynamicObject) basedataObj;
        String key = displayProp != null && o.containsProperty(displayProp) ? displayProp : "name";
        return o.containsProperty(key) ? o.getString(key) : null;
    }

    /** Whether the property refers to the same base entity as this one. */
    public boolean isFromSampleMaster(IDataEntityProperty property) {
        return property instanceof BasedataProp && getBaseEntityId() != null
                && getBaseEntityId().equals(((BasedataProp) property).getBaseEntityId());
    }
}
