/*
 * Enumerates voucher operations, each with a string code from "1" to "7" and a localized display
 * name. Codes, names and constants are converted by scanning values() in order.
 */
package kd.bos.ext.fi.ai;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.sdk.annotation.SdkPublic;

/**
* 凭证操作枚举
 *
 */
@SdkPublic
public enum VoucherOperation {
    Create("1",new MultiLangEnumBridge("生成凭证","VoucherOperation_0","bos-ext-fi")),
    Delete("2",new MultiLangEnumBridge("删除凭证", "VoucherOperation_1", "bos-ext-fi")),
    Submit("3",new MultiLangEnumBridge("提交凭证", "VoucherOperation_2", "bos-ext-fi")),
    AdjustBillno("4",new MultiLangEnumBridge("调整编码", "VoucherOperation_3", "bos-ext-fi")),
    TransBookdate("5",new MultiLangEnumBridge("转入下月", "VoucherOperation_4", "bos-ext-fi")),
    BackTransBookdate("6",new MultiLangEnumBridge("取消转入下月", "VoucherOperation_5", "bos-ext-fi")),
    AddSubmit("7",new MultiLangEnumBridge("新增提交", "VoucherOperation_6", "bos-ext-fi"));

    String value;
    MultiLangEnumBridge name;
    VoucherOperation(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the name in the current language on every call.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Matches against the localized name, so the same text can give a code in one language and
     * null in another. No match returns null, and a null name throws NullPointerException.
     */
    public static String getValue(String name){
        String value = null;
        for(VoucherOperation s : VoucherOperation.values()){
            if(name.equals(s.getName())){
                value = s.getValue();
                break;
            }
        }
        return value;
    }

    /**
     * Returns the constant whose code equals value, or null for an unknown code. A null value
     * throws NullPointerException.
     */
    public static VoucherOperation getEnum(String value){
        VoucherOperation enumObj = null;
        for(VoucherOperation s : VoucherOperation.values()){
            if(value.equals(s.getValue())){
                enumObj = s;
                break;
            }
        }
        return enumObj;
    }

}
