package kd.bos.ext.tmc.utils.commitToBe.enums;

/**
 * 付款状态: each constant with its stored value.
 */
public enum FcaTransPayStatusEnum {
    BEIPROC("beiproc"), // 银企处理中
    INIT("init"); // 未付款

    private final String value;

    FcaTransPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
