package kd.bos.ext.tmc.utils.commitToBe.enums;

/**
 * 付款渠道: each constant with its stored value.
 */
public enum FcaTransPayChanEnum {
    BEI("bei"); // 银企互联

    private final String value;

    FcaTransPayChanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
