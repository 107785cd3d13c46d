/*
 * Runtime editor for a basedata field that filters historical data. Its options are annotated
 * simple properties; several getters and setters are also exposed as script methods. The setters
 * for selData, listFilterType, selDvt, selDbt and effDateFieldType replace null with a default. A
 * fresh instance holds null in those fields until its setter runs. When the basedata selection
 * list is built, createAndSetListShowParameter copies the options into the list's custom
 * parameters.
 */
package kd.bos.ext.hr.metadata.edit;

import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.script.annotations.KSMethod;

/**
 * Description: 历史数据过滤基础资料编辑器
 *
 */
@DataEntityTypeAttribute(name = "kd.bos.ext.hr.metadata.edit.HisModelBasedataEdit")
public class HisModelBasedataEdit extends BasedataEdit {

    /**
     * Only the value "bd", in any letter case, turns on the boolean selData custom parameter sent
     * to the list.
     */
    private String selData;

    /**
     * Set to "by_bo" by its setter when given null; passed to the list unchanged.
     */
    private String listFilterType;

    /**
     * Set to "1" by its setter when given null.
     */
    private String selDvt;

    /**
     * Set to "1" by its setter when given null.
     */
    private String selDbt;
    /**
     * 显示禁用数据
     */
    private Boolean isShowDisableData = Boolean.FALSE;
    /**
     * 显示生效日期控件
     */
    private Boolean isShowEffDateControl = Boolean.TRUE;
    
    /**
     * Set to "effDate" by its setter when given null.
     */
    private String effDateFieldType;
    /**
     * 显示当前版本编号、名称
     */
    private Boolean isShowCurrentNumAndName = Boolean.FALSE;
    /**
     * 对应的基础资料字段标识，配置示例：
     * bsedField: com_payitem,com_ip
     */
    private String bsedField;

    /**
     * Stored and passed to the list as given, with no default.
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
    @SimplePropertyAttribute(name = "SelData")
    public String getSelData() {
        return selData;
    }
    @KSMethod
    public void setSelData(String selData) {
        // A field that never set selData passes null here. It becomes "bd", so the list then
        // receives selData = TRUE.
        this.selData = Optional.ofNullable(selData).orElse("bd");
    }

    @KSMethod
    @SimplePropertyAttribute(name = "listFilterType")
    public String getListFilterType() {
        return listFilterType;
    }
    @KSMethod
    public void setListFilterType(String listFilterType) {
        this.listFilterType = Optional.ofNullable(listFilterType).orElse("by_bo");
    }
    @KSMethod
    @SimplePropertyAttribute(name = "SelDvt")
    public String getSelDvt() {
        return selDvt;
    }
    @KSMethod
    public void setSelDvt(String selDvt) {
        this.selDvt = Optional.ofNullable(selDvt).orElse("1");
    }
    @KSMethod
    @SimplePropertyAttribute(name = "SelDbt")
    public String getSelDbt() {
        return selDbt;
    }
    @KSMethod
    public void setSelDbt(String selDbt) {
        this.selDbt = Optional.ofNullable(selDbt).orElse("1");
    }
    @KSMethod
    @SimplePropertyAttribute(name = "hisFuzzyConfig")
    public String getHisFuzzyConfig() {
        return hisFuzzyConfig;
    }

    @KSMethod
    public void setHisFuzzyConfig(String hisFuzzyConfig) {
        this.hisFuzzyConfig= hisFuzzyConfig;
    }

    /**
     * The base class builds the parameter. If it returns null, nothing is added and null is
     * returned.
     */
    @Override
    protected ListShowParameter createAndSetListShowParameter(String sourceMethod) {
        ListShowParameter listShowParameter = super.createAndSetListShowParameter(sourceMethod);
        if (Objects.nonNull(listShowParameter)) {
            listShowParameter.setCustomParam("isShowCurrentNumAndName", this.isShowCurrentNumAndName);
            // The used-data flag comes from the BasedataEdit base class, not from a field of this
            // class.
            listShowParameter.setCustomParam("isShowUsed", this.isShowUsed());
            listShowParameter.setCustomParam("isShowEffDateControl", this.isShowEffDateControl);
            listShowParameter.setCustomParam("isShowDisableData", this.isShowDisableData);
            listShowParameter.setCustomParam("effDateFieldType", this.effDateFieldType);
            // The string option becomes a Boolean. "bd" or "BD" gives TRUE. Any other string gives
            // FALSE, and so does null when setSelData was never called.
            listShowParameter.setCustomParam("selData", "bd".equalsIgnoreCase(selData)
                    ? Boolean.TRUE : Boolean.FALSE);
            listShowParameter.setCustomParam("hisFuzzyConfig", hisFuzzyConfig);
            listShowParameter.setCustomParam("bsedField",this.bsedField);
            listShowParameter.setCustomParam("listFilterType",this.listFilterType);
        }
        return listShowParameter;
    }
}
