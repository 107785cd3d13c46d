/*
 * Lists the bill kinds a record can come from, keyed by their entity names, and turns an entity
 * name into a localized label.
 */
package kd.bos.ext.fi.botp.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 账单来源枚举
 */
public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill"),
    RECBILL("cas_recbill"),
    AGENTPAYBILL("cas_agentpaybill"),
    VOUCHER("gl_voucher");

    private String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getName() {
        switch (this.value) {
            case "cas_paybill":
                return ResManager.loadKDString("付款单", "SourceBillTypeEnum_0", "bos-ext-fi");
            case "cas_recbill":
                return ResManager.loadKDString("收款单", "SourceBillTypeEnum_1", "bos-ext-fi");
            case "cas_agentpaybill":
                return ResManager.loadKDString("代发单", "SourceBillTypeEnum_2", "bos-ext-fi");
            case "gl_voucher":
                return ResManager.loadKDString("凭证", "SourceBillTypeEnum_3", "bos-ext-fi");
            default:
                return "";
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Compares each constant's value with the argument, so a null or unknown name returns null
     * rather than the empty string the instance getName uses for its default. For example,
     * "gl_voucher" is matched on the fourth pass and gives VOUCHER's label.
     */
    public static String getName(String value) {
        String name = null;
        for (SourceBillTypeEnum type : SourceBillTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
                break;
            }
        }
        return name;
    }
}
