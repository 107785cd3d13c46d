/*
 * Holds one input field of a custom logic: its key and whether it is required. Both are fixed at
 * construction.
 */
package kd.bos.ext.mmc.operation.bizrule;

/**
 * 自定义逻辑的入参字段
 */
public class MmcServiceFieldBean {

    private String fieldKey;

    private boolean must;

    public MmcServiceFieldBean(String fieldKey, boolean must) {
        this.fieldKey = fieldKey;
        this.must = must;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isMust() {
        return must;
    }
}
