/*
 * Names the payment channels by their stored codes and maps each code to a localized label. The
 * label can come from a constant or, for a raw code, from a linear scan of the constants.
 */
package kd.bos.ext.fi.botp.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 支付渠道枚举
 */
@SdkDeprecated
public enum PaymentChannelEnum {
    ONLINEBANK("onlinebank"),
    BEI("bei"),
    COUNTER("counter");

    private String value;

    PaymentChannelEnum(String value) {
        this.value = value;
    }

    public String getName() {
        switch (this.value) {
            case "onlinebank":
                return ResManager.loadKDString("网上银行", "PaymentChannelEnum_0", "bos-ext-fi");
            case "bei":
                return ResManager.loadKDString("银企互联", "PaymentChannelEnum_1", "bos-ext-fi");
            case "counter":
                return ResManager.loadKDString("柜台", "PaymentChannelEnum_2", "bos-ext-fi");
            default:
                return "";
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null, not an empty string, when the code matches no constant or is null. For
     * example, getName("bei") checks ONLINEBANK, then BEI, and returns BEI's label.
     */
    public static String getName(String value) {
        String name = null;
        for (PaymentChannelEnum status : PaymentChannelEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
