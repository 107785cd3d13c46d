/*
 * Designer-side metadata for the history-filter basedata field. It holds the same options as its
 * editor and turns them into two runtime objects. createServerEditor builds a HisModelBasedataEdit
 * and copies every option into it. createDynamicProperty supplies a HisModelBasedataProp, which
 * setDynamicProperty fills with the selection, filter, effective-date and fuzzy settings. Here
 * only effDateFieldType gets a default in its setter; selData and listFilterType are stored as
 * given and are defaulted by the editor's setters.
 */
package kd.bos.ext.hr.metadata.field;

import java.util.Optional;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.script.annotations.KSMethod;

/**
 * Description: 历史数据过滤基础资料字段
 *
 */
public class HisModelBasedataField extends BasedataField {

    private static final long serialVersionUID = -7016147564382453290L;

    private String selData;
    /**
     * 显示禁用数据
     */
    private Boolean isShowDisableData = Boolean.FALSE;
    /**
     * 显示生效日期控件
     */
    private Boolean isShowEffDateControl = Boolean.TRUE;
    private String effDateFieldType;
    /**
     * 显示当前版本编号、名称
     */
    private Boolean isShowCurrentNumAndName = Boolean.TRUE;

    /**
     * 对应的基础资料字段标识，配置示例：
     * bsedField: com_payitem,com_ip
     */
    private String bsedField;

    /** 列表过滤类型 */
    private String listFilterType;
    /**
     * Passed unchanged to both the editor and the dynamic property.
     */
    private String hisFuzzyConfig;

    @KSMethod
    @SimplePropertyAttribute(name = "bsedField")
    public String getBsedField() {
        return bsedField;
    }

    public void setBsedField(String bsedField) {
        this.bsedField = bsedField;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "isShowCurrentNumAndName")
    public Boolean getShowCurrentNumAndName() {
        return isShowCurrentNumAndName;
    }

    public void setShowCurrentNumAndName(Boolean showCurrentNumAndName) {
        isShowCurrentNumAndName = showCurrentNumAndName;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "isShowDisableData")
    public Boolean getShowDisableData() {
        return isShowDisableData;
    }
    public void setShowDisableData(Boolean showDisableData) {
        isShowDisableData = showDisableData;
    }
    @KSMethod
    @SimplePropertyAttribute(name = "isShowEffDateControl")
    public Boolean getShowEffDateControl() {
        return isShowEffDateControl;
    }

    public void setShowEffDateControl(Boolean showEffDateControl) {
        isShowEffDateControl = showEffDateControl;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "effDateFieldType")
    public String getEffDateFieldType() {
        return effDateFieldType;
    }
    public void setEffDateFieldType(String effDateFieldType) {
        this.effDateFieldType = Optional.ofNullable(effDateFieldType).orElse("effDate");
    }

    @KSMethod
    @SimplePropertyAttribute(name = "listFilterType")
    public String getListFilterType() {
        return listFilterType;
    }
    public void setListFilterType(String listFilterType) {
        this.listFilterType = listFilterType;
    }

    @KSMethod
    @SimplePropertyAttribute(name = "hisFuzzyConfig")
    public String getHisFuzzyConfig() {
        return hisFuzzyConfig;
    }
    public void setHisFuzzyConfig(String hisFuzzyConfig) {
        this.hisFuzzyConfig = hisFuzzyConfig;
    }

    @Override
    protected FieldEdit createServerEditor() {
        // Each call builds a new editor. Its setters turn a null selData into "bd" and a null
        // listFilterType into "by_bo". selDvt and selDbt are not set here, so on this editor they
        // stay null.
        HisModelBasedataEdit fieldEdit = new HisModelBasedataEdit();
        fieldEdit.setSelData(this.selData);
        fieldEdit.setEffDateFieldType(this.effDateFieldType);
        fieldEdit.setShowDisableData(this.isShowDisableData);
        fieldEdit.setShowEffDateControl(this.isShowEffDateControl);
        fieldEdit.setShowCurrentNumAndName(this.isShowCurrentNumAndName);
        fieldEdit.setBsedField(this.bsedField);
        fieldEdit.setListFilterType(this.listFilterType);
        fieldEdit.setHisFuzzyConfig(hisFuzzyConfig);
        return fieldEdit;
    }
    @KSMethod
    @SimplePropertyAttribute(name = "SelData")
    public String getSelData() {
        return selData;
    }
    public void setSelData(String selData) {
        this.selData = selData;
    }

    @Override
    protected void setDynamicProperty(BasedataProp prop) {
        // The base class fills the standard basedata settings first; the history-specific values
        // are then added on top.
        super.setDynamicProperty(prop);
        // The cast works because createDynamicProperty returns a HisModelBasedataProp. A property
        // of any other type passed in would raise a ClassCastException.
        HisModelBasedataProp hisModelBasedataProp = (HisModelBasedataProp)prop;
        hisModelBasedataProp.setSelData(this.getSelData());
        hisModelBasedataProp.setListFilterType(this.getListFilterType());
        // This can be null if setEffDateFieldType never ran, because the "effDate" default is
        // applied only inside that setter.
        hisModelBasedataProp.setEffDateFieldType(this.getEffDateFieldType());
        hisModelBasedataProp.setHisFuzzyConfig(this.getHisFuzzyConfig());
        setBasedataProp(hisModelBasedataProp);
    }

    @Override
    protected BasedataProp createDynamicProperty() {
        // Supplies the property type that setDynamicProperty casts to.
        return new HisModelBasedataProp();
    }
}
