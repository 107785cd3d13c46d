package kd.bos.ext.tmc.utils.commitToBe.enums;

/**
 * 交易明细状态: each constant with its stored value.
 */
public enum FcaTransDetailStatusEnum {
    NORMAL("normal"); // 正常

    private final String value;

    FcaTransDetailStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
