package kd.bos.ext.tmc.utils.commitToBe.enums;

/**
 * 单据状态: each constant with its stored value.
 */
public enum BillStatusEnum {
    AUDIT("C"); // 已审核

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
