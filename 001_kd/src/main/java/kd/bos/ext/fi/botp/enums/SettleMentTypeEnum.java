/*
 * Holds the numeric settlement codes as strings and maps each code to a localized label. The
 * instance getName passes its own code to the static lookup, so both share one switch.
 */
package kd.bos.ext.fi.botp.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 结算方式枚举
 */
@SdkDeprecated
public enum SettleMentTypeEnum {
    /**
     * Declaration order is not code order: PROMISSORY is "2" ahead of CHECK "1", and VIRTUAL "14"
     * comes ahead of CREDIT "7". So ordinal() must not be used as the code.
     */
    MONEY("0"),
    PROMISSORY("2"),
    CHECK("1"),
    COLLECT("3"),
    DRAFT("4"),
    BUSINESS("5"),
    BANK("6"),
    VIRTUAL("14"),
    CREDIT("7"),
    /*
    数字货币钱包的结算方式
    */
    DCEP("15");

    private String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return getName(this.value);
    }

    public static String getName(String value) {
        // Switching on a String throws NullPointerException for a null code. Any unlisted code,
        // such as "8", falls to the default and yields an empty string.
        switch (value) {
            case "0":
                return ResManager.loadKDString("现金", "SettleMentTypeEnum_0", "fi-cas-common");
            case "1":
                return ResManager.loadKDString("支票", "SettleMentTypeEnum_1", "fi-cas-common");
            case "2":
                return ResManager.loadKDString("本票", "SettleMentTypeEnum_2", "fi-cas-common");
            case "3":
                return ResManager.loadKDString("汇兑", "SettleMentTypeEnum_3", "fi-cas-common");
            case "4":
                return ResManager.loadKDString("票汇", "SettleMentTypeEnum_4", "fi-cas-common");
            case "5":
                return ResManager.loadKDString("商业承兑汇票", "SettleMentTypeEnum_5", "fi-cas-common");
            case "6":
                return ResManager.loadKDString("银行承兑汇票", "SettleMentTypeEnum_6", "fi-cas-common");
            case "7":
                return ResManager.loadKDString("信用证", "SettleMentTypeEnum_7", "fi-cas-common");
            case "14":
                return ResManager.loadKDString("虚拟结算", "SettleMentTypeEnum_14", "fi-cas-common");
                case "15":
                    return ResManager.loadKDString("数币钱包", "SettleMentTypeEnum_15", "fi-cas-common");
            default:
                return "";
        }
    }
}
