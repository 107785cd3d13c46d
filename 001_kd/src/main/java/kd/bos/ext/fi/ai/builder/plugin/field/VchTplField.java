/*
 * Holds one voucher-template field mapping: the voucher field, the template field key and name, an
 * optional value formula, a default value, the value-source type and a create-or-update sort
 * setting. It is a plain mutable bean of getters and setters, and clone gives a field-by-field
 * copy that callers can change without altering the original's fields.
 */
package kd.bos.ext.fi.ai.builder.plugin.field;

import kd.bos.ext.fi.ai.builder.plugin.fieldenum.ValDependFieldType;
import kd.bos.ext.fi.ai.builder.plugin.fieldenum.VchTplFieldSort;
import kd.sdk.annotation.SdkPublic;

/**
 * 凭证分录模板关联的分录字段和取值逻辑属性
 * 不要修改字段属性名称!!!!
 */
@SdkPublic
public class VchTplField implements Cloneable {

    /**
     * 凭证字段
     */
    private String fieldName;

    /**
     * 取值公式的单据模板id
     */
    private String tplFieldKey;

    /**
     * 取值公式的单据模板名称
     */
    private String tplFieldName;

    /**
     * 取值公式(为空时单据模板字段的对应值为取值值)
     */
    private String valDepends;
    /**
     * 没凭证字段设置的默认值
     */
    private Object defValue;


    /**
     * 取值模板字段类型
     */
    private ValDependFieldType valDependFieldType;

    /**
     * 创建或更新排序
     */
    private VchTplFieldSort vchTplFieldSort;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTplFieldKey() {
        return tplFieldKey;
    }

    public void setTplFieldKey(String tplFieldKey) {
        this.tplFieldKey = tplFieldKey;
    }

    public String getTplFieldName() {
        return tplFieldName;
    }

    public void setTplFieldName(String tplFieldName) {
        this.tplFieldName = tplFieldName;
    }

    public String getValDepends() {
        return valDepends;
    }

    public void setValDepends(String valDepends) {
        this.valDepends = valDepends;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public ValDependFieldType getValDependFieldType() {
        // A null type is reported as ValDependFieldType.Fix, so this getter never returns null
        // even though the field itself can stay unset.
        return valDependFieldType == null ? ValDependFieldType.Fix : valDependFieldType;
    }

    public void setValDependFieldType(ValDependFieldType vchTplFieldType) {
        this.valDependFieldType = vchTplFieldType;
    }

    public VchTplFieldSort getVchTplFieldSort() {
        return vchTplFieldSort;
    }

    public void setVchTplFieldSort(VchTplFieldSort vchTplFieldSort) {
        this.vchTplFieldSort = vchTplFieldSort;
    }

    @Override
    public VchTplField clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares the same defValue object
            // and enum references as the original.
            return (VchTplField) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Reached only if super.clone throws; an empty instance is returned instead of propagating
        // the exception.
        return new VchTplField();
    }

}
