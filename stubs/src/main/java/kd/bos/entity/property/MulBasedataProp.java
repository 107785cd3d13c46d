// Stand-in for the host platform: a multi base-data field's property: rows of its own type, each referring to a base entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle, ICompareTypeConfig {
    private String baseEntityId;
    private String displayProp;
    private String editSearchProp;
    private String orgProp;
    private String orgFunc;
    private boolean mustInput;
    private boolean showUsed;
    private int features;
    private boolean groupControl;
    private String compareTypeConfig;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public String getEditSearchProp() { return editSearchProp; }
    public void setEditSearchProp(String editSearchProp) { this.editSearchProp = editSearchProp; }
    public String getOrgProp() { return orgProp; }
    public void setOrgProp(String orgProp) { this.orgProp = orgProp; }
    public String getOrgFunc() { return orgFunc; }
    public void setOrgFunc(String orgFunc) { this.orgFunc = orgFunc; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public boolean isShowUsed() { return showUsed; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
    @Override public boolean isSysField() { return false; }
    @Override public void setFeatures(int features) { this.features = features; }
    public int getFeatures() { return features; }
    @Override public void setGroupControl(boolean groupControl) { this.groupControl = groupControl; }
    public boolean isGroupControl() { return groupControl; }
    @Override public String getCompareTypeConfig() { return compareTypeConfig; }
    @Override public void setCompareTypeConfig(String compareTypeConfig) { this.compareTypeConfig = compareTypeConfig; }
}
