// Stand-in for the host platform: a multi base-data field of a form's design (its rows live in their own table).
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field<Object> {
    private String baseEntityId;
    private String tableName;
    private String orgFuncs;
    private String orgFieldId;
    private boolean showUsed;
    private boolean showFrequent;
    private boolean groupControl;
    private String compareTypeConfig;

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public String getOrgFuncs() { return orgFuncs; }
    public void setOrgFuncs(String orgFuncs) { this.orgFuncs = orgFuncs; }
    public String getOrgFieldId() { return orgFieldId; }
    public void setOrgFieldId(String orgFieldId) { this.orgFieldId = orgFieldId; }
    public boolean isShowUsed() { return showUsed; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
    public boolean isShowFrequent() { return showFrequent; }
    public void setShowFrequent(boolean showFrequent) { this.showFrequent = showFrequent; }
    public boolean isGroupControl() { return groupControl; }
    public void setGroupControl(boolean groupControl) { this.groupControl = groupControl; }
    public String getCompareTypeConfig() { return compareTypeConfig; }
    public void setCompareTypeConfig(String compareTypeConfig) { this.compareTypeConfig = compareTypeConfig; }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = super.createEditor();
        editor.put("type", "mulbasedata");
        return editor;
    }

    @Override
    protected MulBasedataProp createDynamicProperty() {
        return new MulBasedataProp();
    }

    /** The host fills the runtime property from the design. */
    protected void setDynamicProperty(MulBasedataProp prop) {
        prop.setName(getKey());
        prop.setBaseEntityId(getBaseEntityId());
    }
}
